/*
 * Lets a value be tested in infix form, as in xs is nonEmpty.
 */
package veltelix

object Assertions {

  implicit class AssertionOps[T](val x: T) extends AnyVal {
    def is(predicate: T => Boolean): Boolean = predicate(x)
  }

  val nonEmpty: Traversable[_] => Boolean = _.nonEmpty
}
