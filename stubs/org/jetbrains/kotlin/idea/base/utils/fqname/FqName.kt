// Stand-in for the host IDE.
package org.jetbrains.kotlin.idea.base.utils.fqname

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.types.KotlinType

fun KotlinType.getFqName(): FqName? = fqName
