/*
 * Carries a response's status and raw body bytes, plus the caller's context value.
 */
package veltelix.akka.http

import akka.http.scaladsl.model.StatusCode

case class HttpClientResponse[TData](status: StatusCode, data: Array[Byte], ctxData: TData)
