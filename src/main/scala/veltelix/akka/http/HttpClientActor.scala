/*
 * An Akka actor that turns Request messages into akka-http requests, sends them and replies to the
 * original sender with a Response or an OpFailure. receive picks one of two buildRequest overloads
 * by the runtime type of the content, then process dispatches the request, reads both entities as
 * bytes, logs them and builds the reply. Dispatching, entity reading and logging are protected, so
 * subclasses can replace them.
 */
package veltelix.akka.http

import java.net.URL

import akka.actor.{Actor, ActorLogging, ActorRef}
import akka.http.scaladsl.client.RequestBuilding._
import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model._
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.stream.Materializer
import veltelix.akka.actor.{DefaultActorImplicits, OpFailure}
import veltelix.akka.http.marshalling.DefaultToEntityMarshallers._
import veltelix.http._
import veltelix.Assertions._
import veltelix.GenOps

import scala.collection.immutable._
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class HttpClientActor(implicit materializer: Materializer)
  extends Actor with ActorLogging with DefaultActorImplicits {

  import HttpClientActor._

  private lazy val http = Http()

  private lazy val httpsContext = http.defaultClientHttpsContext

  override def receive: Receive = {
    // Raw byte content is matched first; any other content is taken as RequestParams, and a
    // Request holding neither type is left unhandled.
    case request @ Request(url, method, content: Array[Byte], headers, ctxData: AnyRef) =>
      log.debug(s"Receive request with data: $request")
      val httpRequest = buildRequest(url, method, content = content, headers = headers)
      // sender() is read here, inside receive, because the reply is sent later from a Future
      // callback, when sender() may already belong to another message.
      process(sender(), url, httpRequest, ctxData)

    case request @ Request(url, method, params: RequestParams, headers, ctxData: AnyRef) =>
      log.debug(s"Receive request with params: $request")
      val httpRequest = buildRequest(url, method, params = params, headers = headers)
      process(sender(), url, httpRequest, ctxData)
  }

  /**
   * ctxData is unused here but reaches overrides; the lazily created default client HTTPS context
   * is passed on.
   */
  protected def dispatch(url: URL, request: HttpRequest, ctxData: AnyRef): Future[HttpResponse] = {
    HttpHelper.singleRequest(url, request, Some(httpsContext), log)
  }

  protected def buildRequest(url: URL, method: HttpMethod, content: RequestData, headers: Seq[HttpHeader]): HttpRequest = {
    // Methods other than POST, PUT and GET, such as DELETE, are sent as GET.
    val httpRequest = method match {
      case POST => Post(Uri(url.toString), content)
      case PUT => Put(Uri(url.toString), content)
      case GET => Get(Uri(url.toString), content)
      case _ => Get(Uri(url.toString), content)
    }
    // An empty header list leaves the request's default headers in place.
    httpRequest.use { r => if (headers.is(nonEmpty)) r.withHeaders(headers) else r }
  }

  protected def buildRequest(url: URL, method: HttpMethod, params: RequestParams, headers: Seq[HttpHeader]): HttpRequest = {
    val httpRequest = method match {
      case POST => Post(Uri(url.toString), params)
      case PUT => Put(Uri(url.toString), params)
      // For GET, params are appended to the URL's own query string. POST and PUT marshal them as the entity.
      case GET => Get(Uri(url.toString).use(u => u.withQuery(Uri.Query(u.query() ++ params: _*))))
      // For example, a URL ending in ?a=1 with params b=2 becomes ?a=1&b=2.
      case _ => Get(Uri(url.toString).use(u => u.withQuery(Uri.Query(u.query() ++ params: _*))))
    }
    httpRequest.use { r => if (headers.is(nonEmpty)) r.withHeaders(headers) else r }
  }

  protected def readHttpRequest(request: HttpRequest): Future[EntityData] = {
    // raw and extended are the same array here; an override can put a different form in extended,
    // which only logging reads.
    Unmarshal(request.entity).to[Array[Byte]].map(d => EntityData(d, d))
  }

  protected def readHttpResponse(response: HttpResponse): Future[EntityData] = {
    Unmarshal(response.entity).to[Array[Byte]].map(d => EntityData(d, d))
  }

  protected def logRequestResponse(request: EntityData, response: EntityData, ctxData: AnyRef): Unit = {
    log.debug(s"\r\n  request=${new String(request.extended)}\r\n  response=${new String(response.extended)}")
  }

  protected def process(sender: ActorRef, url: URL, request: HttpRequest, ctxData: AnyRef): Unit = {
    log.debug(s"Process request: url=${url}, request=${request}, ctxData=${ctxData}")
    val processJob = for {
      response <- dispatch(url, request, ctxData)
      // Future.sequence keeps input order, so head is the request data and last is the response
      // data. The request entity is read only after the response has arrived.
      readData <- Future.sequence(Seq(readHttpRequest(request), readHttpResponse(response)))
      reqData <- Future.fromTry(Try {
        readData.head
      })
      respData <- Future.fromTry(Try {
        readData.last
      })
      // An exception from logging fails the whole job, so the caller gets an OpFailure instead of
      // the response.
      _ <- Future.fromTry(Try {
        logRequestResponse(reqData, respData, ctxData)
      })
      preparedResp <- Future.fromTry(Try {
        // Only the raw response bytes go back to the caller.
        Response(response.status, respData.raw, ctxData)
      })
    } yield preparedResp

    processJob.onComplete {
      case Success(result) => sender ! result

      case Failure(ex) =>
        log.debug(s"Request processing failed: url=${url}, request=${request}, ctxData=${ctxData}")
        // Every failure, from connecting, reading or logging, carries ctxData so the caller can
        // match it to its request.
        sender ! OpFailure(ex, s"Error when processing request: url=${url}, request=${request}, ctxData=${ctxData}", ctxData)
    }
  }
}

object HttpClientActor {

  /**
   * ctxData is returned unchanged in the Response or the OpFailure.
   */
  case class Request[T: ParamsOrData, TData](url: URL,
                                             method: HttpMethod,
                                             content: T,
                                             headers: Seq[HttpHeader],
                                             ctxData: TData)

  case class Response[TData](status: StatusCode, data: Array[Byte], ctxData: TData)

  case class EntityData(raw: Array[Byte], extended: Array[Byte])

}
