package veltelix.http

/**
 * Evidence that a request content type is either RequestParams or RequestData.
 */
sealed trait ParamsOrData[T]

object ParamsOrData {
  implicit val params: ParamsOrData[RequestParams] = new ParamsOrData[RequestParams] {}
  implicit val data: ParamsOrData[RequestData] = new ParamsOrData[RequestData] {}
}
