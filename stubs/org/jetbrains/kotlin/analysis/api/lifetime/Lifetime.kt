// Stand-in for the host IDE.
package org.jetbrains.kotlin.analysis.api.lifetime

@RequiresOptIn
annotation class KtAllowAnalysisOnEdt

@KtAllowAnalysisOnEdt
inline fun <T> allowAnalysisOnEdt(action: () -> T): T = action()
