/*
 * A RequestContext decorator that records the context derived last in a whole chain. Each instance
 * delegates reads and the completing calls to the context it wraps. Every deriving call wraps its
 * result in a new instance that shares the same root and becomes that root's topChild.
 * getTopChild, asked of any instance in the chain, therefore gives the newest derived context, for
 * example the one left after path directives have consumed the path.
 */
package veltelix.akka.http

import akka.event.LoggingAdapter
import akka.http.scaladsl.marshalling.ToResponseMarshallable
import akka.http.scaladsl.model._
import akka.http.scaladsl.server._
import akka.http.scaladsl.settings.{ParserSettings, RoutingSettings}
import akka.stream.Materializer

import scala.concurrent.{ExecutionContextExecutor, Future}

/**
 * A RequestContext that keeps track of the contexts derived from it.
 */
trait RequestContextWrapper extends RequestContext {
  /**
   * The context derived last from the root, at any depth; the root itself when none was.
   */
  def getTopChild: RequestContext
}

/**
 * Wraps every context derived from original too, so each derivation is seen by the root.
 */
class RequestContextWrapperImpl(original: RequestContext, rootOrNull: RequestContextWrapperImpl = null)
  extends RequestContextWrapper {

  /**
   * Only the first wrapper has a null rootOrNull and becomes its own root. Every wrapper made by
   * wrap passes that same root on, so all of them share one topChild.
   */
  private val root: RequestContextWrapperImpl = if (rootOrNull == null) this else rootOrNull

  /**
   * Only the root's field is read and written, through getTopChild and wrap, and in a child it
   * keeps its initial value. It is volatile so a derivation on one thread is seen by a reader on
   * another, and the last write wins.
   */
  @volatile private var topChild: RequestContext = this

  override def getTopChild: RequestContext = root.topChild

  /**
   * For example, with root R, R.withRequest gives A and sets R.topChild to A. A.withUnmatchedPath
   * then gives B with root R, so both R.getTopChild and A.getTopChild return B.
   */
  private def wrap(derived: RequestContext): RequestContext = {
    val child = new RequestContextWrapperImpl(derived, root)
    root.topChild = child
    child
  }

  /**
   * request and unmatchedPath are read once at construction, while the settings below are read
   * through on each call.
   */
  override val request: HttpRequest = original.request
  override val unmatchedPath: Uri.Path = original.unmatchedPath

  override implicit def executionContext: ExecutionContextExecutor = original.executionContext
  override implicit def materializer: Materializer = original.materializer
  override def log: LoggingAdapter = original.log
  override def settings: RoutingSettings = original.settings
  override def parserSettings: ParserSettings = original.parserSettings

  override def reconfigure(executionContext: ExecutionContextExecutor, materializer: Materializer,
                           log: LoggingAdapter, settings: RoutingSettings): RequestContext =
    wrap(original.reconfigure(executionContext, materializer, log, settings))

  /**
   * Completing, rejecting, redirecting and failing produce results, not contexts, so they pass
   * straight through without being recorded.
   */
  override def complete(obj: ToResponseMarshallable): Future[RouteResult] = original.complete(obj)
  override def reject(rejections: Rejection*): Future[RouteResult] = original.reject(rejections: _*)
  override def redirect(uri: Uri, redirectionType: StatusCodes.Redirection): Future[RouteResult] =
    original.redirect(uri, redirectionType)
  override def fail(error: Throwable): Future[RouteResult] = original.fail(error)

  override def withRequest(req: HttpRequest): RequestContext = wrap(original.withRequest(req))
  override def withExecutionContext(ec: ExecutionContextExecutor): RequestContext = wrap(original.withExecutionContext(ec))
  override def withMaterializer(materializer: Materializer): RequestContext = wrap(original.withMaterializer(materializer))
  override def withLog(log: LoggingAdapter): RequestContext = wrap(original.withLog(log))
  override def withRoutingSettings(settings: RoutingSettings): RequestContext = wrap(original.withRoutingSettings(settings))
  override def withParserSettings(settings: ParserSettings): RequestContext = wrap(original.withParserSettings(settings))
  override def mapRequest(f: HttpRequest => HttpRequest): RequestContext = wrap(original.mapRequest(f))
  override def withUnmatchedPath(path: Uri.Path): RequestContext = wrap(original.withUnmatchedPath(path))
  override def mapUnmatchedPath(f: Uri.Path => Uri.Path): RequestContext = wrap(original.mapUnmatchedPath(f))
  override def withAcceptAll: RequestContext = wrap(original.withAcceptAll)
}
