package veltelix

package object http {
  /**
   * Request parameters as (name, value) pairs, in order; a name may repeat.
   */
  type RequestParams = scala.collection.immutable.Seq[(String, String)]

  type RequestData = Array[Byte]
}
