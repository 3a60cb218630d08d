// Stand-in for the host IDE.
package org.jetbrains.kotlin.types

import org.jetbrains.kotlin.name.FqName

/**
 * Unlike the compiler's abstract KotlinType, this holds just a name.
 */
class KotlinType(val fqName: FqName?)
