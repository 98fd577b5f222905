package object veltelix {

  implicit class GenOps[T](val x: T) extends AnyVal {
    /**
     * Applies f to the value, so a step can be chained onto any expression.
     */
    def use[R](f: T => R): R = f(x)
  }
}
