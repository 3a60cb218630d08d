// Stand-in for the Kotlin compiler's types (org.jetbrains.kotlin.types): not the host itself.
package org.jetbrains.kotlin.types

import org.jetbrains.kotlin.name.FqName

class KotlinType(val fqName: FqName?)
