/*
 * An immutable akka-http RequestContext. Every with-, map- and reconfigure method returns a new
 * instance through the private copy, which takes the current fields as defaults and changes only
 * the named ones. complete marshals the value for this request and turns a content-type mismatch
 * into a rejection instead of a failed future. reject, redirect and fail build their results
 * directly. The auxiliary constructor starts with the full request path unmatched, as at the root
 * of routing.
 */
package veltelix.akka.http

import akka.event.LoggingAdapter
import akka.http.scaladsl.marshalling.{Marshal, ToResponseMarshallable}
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.Location
import akka.http.scaladsl.server._
import akka.http.scaladsl.settings.{ParserSettings, RoutingSettings}
import akka.http.scaladsl.util.FastFuture
import akka.http.scaladsl.util.FastFuture._
import akka.stream.Materializer

import scala.concurrent.{ExecutionContextExecutor, Future}

/**
 * The RequestContext of one request; akka's own implementation is not public.
 */
class RequestContextImpl(
  val request: HttpRequest,
  val unmatchedPath: Uri.Path,
  val log: LoggingAdapter,
  val settings: RoutingSettings,
  val parserSettings: ParserSettings)(
  implicit
  val executionContext: ExecutionContextExecutor,
  val materializer: Materializer) extends RequestContext {

  /**
   * The whole request path starts unmatched, so a request to /items/42 gives unmatchedPath
   * /items/42, which directives then narrow through withUnmatchedPath.
   */
  def this(request: HttpRequest, log: LoggingAdapter, settings: RoutingSettings, parserSettings: ParserSettings)(
    implicit executionContext: ExecutionContextExecutor, materializer: Materializer) =
    this(request, request.uri.path, log, settings, parserSettings)

  override def reconfigure(executionContext: ExecutionContextExecutor, materializer: Materializer,
                           log: LoggingAdapter, settings: RoutingSettings): RequestContext =
    copy(executionContext = executionContext, materializer = materializer, log = log, settings = settings)

  /**
   * Marshalling runs against the request, so its Accept headers choose the content type. Only
   * UnacceptableResponseContentTypeException becomes a rejection carrying the supported types,
   * which lets another route still answer. Any other marshalling error stays a failed future.
   */
  override def complete(trm: ToResponseMarshallable): Future[RouteResult] =
    Marshal(trm).toResponseFor(request).fast
      .map[RouteResult](RouteResult.Complete)
      .recover {
        case Marshal.UnacceptableResponseContentTypeException(supported) =>
          RouteResult.Rejected(UnacceptedResponseContentTypeRejection(supported) :: Nil)
      }

  override def reject(rejections: Rejection*): Future[RouteResult] =
    FastFuture.successful(RouteResult.Rejected(rejections.toList))

  /**
   * Answers with an empty body and only a Location header, going through complete like any other
   * response.
   */
  override def redirect(uri: Uri, redirectionType: StatusCodes.Redirection): Future[RouteResult] =
    complete(HttpResponse(redirectionType, headers = Location(uri) :: Nil))

  override def fail(error: Throwable): Future[RouteResult] = FastFuture.failed(error)

  /**
   * Returns this when the new request equals the current one, so mapping with an identity function
   * allocates nothing.
   */
  override def withRequest(request: HttpRequest): RequestContext =
    if (request != this.request) copy(request = request) else this

  override def withExecutionContext(executionContext: ExecutionContextExecutor): RequestContext =
    copy(executionContext = executionContext)

  override def withMaterializer(materializer: Materializer): RequestContext = copy(materializer = materializer)

  override def withLog(log: LoggingAdapter): RequestContext = copy(log = log)

  override def withRoutingSettings(settings: RoutingSettings): RequestContext = copy(settings = settings)

  override def withParserSettings(parserSettings: ParserSettings): RequestContext = copy(parserSettings = parserSettings)

  override def mapRequest(f: HttpRequest => HttpRequest): RequestContext = withRequest(f(request))

  override def withUnmatchedPath(path: Uri.Path): RequestContext = copy(unmatchedPath = path)

  override def mapUnmatchedPath(f: Uri.Path => Uri.Path): RequestContext = withUnmatchedPath(f(unmatchedPath))

  /**
   * Drops the Accept header, so any response content type is taken.
   */
  override def withAcceptAll: RequestContext = mapRequest(r => r.withHeaders(r.headers.filterNot(_.is("accept"))))

  /**
   * Every argument defaults to the current field, so callers name only what changes.
   * parserSettings survives reconfigure, which has no parameter for it.
   */
  private def copy(request: HttpRequest = request,
                   unmatchedPath: Uri.Path = unmatchedPath,
                   executionContext: ExecutionContextExecutor = executionContext,
                   materializer: Materializer = materializer,
                   log: LoggingAdapter = log,
                   settings: RoutingSettings = settings,
                   parserSettings: ParserSettings = parserSettings): RequestContext =
    new RequestContextImpl(request, unmatchedPath, log, settings, parserSettings)(executionContext, materializer)
}
