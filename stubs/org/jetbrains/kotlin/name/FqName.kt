// Stand-in for the host IDE.
package org.jetbrains.kotlin.name

data class FqName(private val fqName: String) {
  val isRoot: Boolean get() = fqName.isEmpty()
  fun asString(): String = fqName
  /**
   * Returns a String, while the compiler's FqName.shortName() returns a Name.
   */
  fun shortName(): String = fqName.substringAfterLast('.')
  fun parent(): FqName = FqName(fqName.substringBeforeLast('.', ""))
  fun child(name: String): FqName = FqName(if (isRoot) name else "$fqName.$name")
  override fun toString() = fqName
}

fun FqName.isSubpackageOf(packageName: FqName): Boolean =
  packageName.isRoot || asString() == packageName.asString() || asString().startsWith(packageName.asString() + ".")
