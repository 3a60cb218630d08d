// Stand-in for the Kotlin analysis API's threading rules (org.jetbrains.kotlin.analysis.api.lifetime): not the host itself.
package org.jetbrains.kotlin.analysis.api.lifetime

@RequiresOptIn
annotation class KtAllowAnalysisOnEdt

@KtAllowAnalysisOnEdt
inline fun <T> allowAnalysisOnEdt(action: () -> T): T = action()
