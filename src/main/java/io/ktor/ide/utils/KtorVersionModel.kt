/*
 * Compares version strings numerically, part by part.
 */
package io.ktor.ide.utils

class KtorVersionModel(private val text: String) : Comparable<KtorVersionModel> {
  /**
   * Non-numeric parts count as 0; for example, 2.3.7-beta gives 2, 3, 7, 0.
   */
  private val parts: List<Int> = text.split('.', '-').map { it.toIntOrNull() ?: 0 }

  val major: Int get() = parts.first()

  override fun compareTo(other: KtorVersionModel): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      // Missing parts count as 0, so 2.3 equals 2.3.0; hashCode drops trailing zeros to match
      // this.
      val diff = parts.getOrElse(i) { 0 } - other.parts.getOrElse(i) { 0 }
      if (diff != 0) return diff
    }
    return 0
  }

  override fun equals(other: Any?) = other is KtorVersionModel && compareTo(other) == 0
  override fun hashCode() = parts.dropLastWhile { it == 0 }.hashCode()
  override fun toString() = text
}
