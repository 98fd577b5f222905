/*
 * Describes one outgoing HTTP call as immutable data, pairing the request parts with a
 * caller-chosen context value of type TData.
 */
package veltelix.akka.http

import java.net.URL

import akka.http.scaladsl.model.{HttpHeader, HttpMethod}
import veltelix.http._

import scala.collection.immutable.Seq

/**
 * Building one needs an implicit ParamsOrData instance for the content type T.
 */
case class HttpClientRequest[T: ParamsOrData, TData](url: URL,
                                                     method: HttpMethod,
                                                     content: T,
                                                     headers: Seq[HttpHeader],
                                                     ctxData: TData)
