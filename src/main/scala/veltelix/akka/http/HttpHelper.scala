/*
 * Helpers for HTTP handling: working out a client host string from a remote address or from
 * forwarding headers, reading a header by name, draining an entity into bytes, and sending a
 * single client request. Every host lookup ends in the Option-taking extractClientHost, and
 * getClientHost feeds getClientAddress into it. UNKNOWN_HOST is returned when nothing resolves.
 * The companion object mixes in the trait so the methods can also be called without an instance.
 */
package veltelix.akka.http

import akka.actor.ActorSystem
import akka.event.LoggingAdapter
import akka.http.scaladsl.model.HttpEntity
import akka.http.scaladsl.model.HttpHeader
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.model.RemoteAddress
import akka.http.scaladsl.model.headers.`Remote-Address`
import akka.http.scaladsl.model.headers.`X-Forwarded-For`
import akka.http.scaladsl.model.headers.`X-Real-Ip`
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.http.scaladsl.unmarshalling.Unmarshaller
import akka.http.scaladsl.Http
import akka.http.scaladsl.HttpsConnectionContext
import akka.stream.Materializer
import veltelix.akka.http.HttpHelper._
import veltelix.net.ssl.SSLHelper

import java.net.URL
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext
import scala.concurrent.Future

trait HttpHelper {
  /**
   * Option.apply turns a null address into None, so null yields the unknown value.
   */
  def extractClientHost(address: RemoteAddress, unknown: String): String = extractClientHost(Option.apply(address), unknown)

  def extractClientHost(address: RemoteAddress): String = extractClientHost(address, UNKNOWN_HOST)

  /**
   * Both a missing address and one with no resolvable IP (toOption empty) give unknown; otherwise
   * the result is the textual IP.
   */
  def extractClientHost(address: Option[RemoteAddress], unknown: String): String = address.map(address => address.toOption.fold(unknown)(a => a.getHostAddress)).getOrElse(unknown)

  def extractClientHost(address: Option[RemoteAddress]): String = extractClientHost(address, UNKNOWN_HOST)

  // Address from the first header that carries one, in header order
  def getClientAddress(headers: Seq[HttpHeader]): Option[RemoteAddress] = {
    headers.map {
      // An X-Forwarded-For with no addresses falls through to None; otherwise only its first
      // address is used.
      case xff: `X-Forwarded-For` if xff.addresses.nonEmpty => Some(xff.addresses.head)
      case ra: `Remote-Address` => Some(ra.address)
      case xri: `X-Real-Ip` => Some(xri.address)
      case _ => None
    }.find(a => a.isDefined).getOrElse(None)
  }

  def getClientHost(headers: Seq[HttpHeader], unknown: String = UNKNOWN_HOST): String = extractClientHost(getClientAddress(headers), unknown)

  /**
   * The name is lowercased before comparing, so case does not matter; the first match wins, and
   * null (not an empty string) is returned when none matches.
   */
  def getHeaderValue(headers: Seq[HttpHeader], name: String): String = headers.find(_.lowercaseName() == name.toLowerCase()).map(_.value()).orNull

  /**
   * Blocks the calling thread with no timeout until the whole entity is read; a stream failure is
   * rethrown here.
   */
  def getBytes(httpEntity: HttpEntity)(implicit materializer: Materializer, ec: ExecutionContext): Array[Byte] = Await.result(Unmarshal(httpEntity).to[Array[Byte]](Unmarshaller.byteArrayUnmarshaller, ec, materializer), Duration.Inf)

  /**
   * The url only decides whether HTTPS is used; the request itself is sent as given. httpsContext
   * is by-name, so it is evaluated only on the secure branch.
   */
  def singleRequest(url: URL, request: HttpRequest, httpsContext: => Option[HttpsConnectionContext], logger: LoggingAdapter)(implicit materializer: Materializer, system: ActorSystem): Future[HttpResponse] = {
    val encrypted = SSLHelper.isSecure(url)
    val http = Http.apply(system)
    if (encrypted) {
      // A None context falls back to Http's default client HTTPS context.
      http.singleRequest(request, httpsContext.getOrElse(http.defaultClientHttpsContext), log = logger)
    }
    else {
      http.singleRequest(request, log = logger)
    }
  }
}

object HttpHelper extends HttpHelper {
  val UNKNOWN_HOST = "UNKNOWN_HOST"
}
