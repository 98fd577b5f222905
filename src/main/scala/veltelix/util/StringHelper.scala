/*
 * Holds a shared constant for the empty string.
 */
package veltelix.util

object StringHelper {
  val EMPTY: String = ""
}
