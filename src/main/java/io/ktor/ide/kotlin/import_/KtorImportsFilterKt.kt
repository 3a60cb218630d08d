package io.ktor.ide.kotlin.import_

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.isSubpackageOf

fun FqName.isKtorSpecificImport(): Boolean = isSubpackageOf(KTOR_PACKAGE)
