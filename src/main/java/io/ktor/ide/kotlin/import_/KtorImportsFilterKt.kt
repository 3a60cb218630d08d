package io.ktor.ide.kotlin.import_

import org.jetbrains.kotlin.name.FqName

/** A name from Ktor's own packages. */
fun FqName.isKtorSpecificImport(): Boolean = TODO("auto-import: issue 11")
