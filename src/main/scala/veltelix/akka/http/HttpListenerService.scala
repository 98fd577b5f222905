/*
 * An actor that answers each HttpRequest message by running the route and sending back a
 * Future[HttpResponse]. The route is sealed once, while routeHandler is initialized, so route and
 * the handlers must be usable during construction. Each request gets a fresh context and wrapper,
 * and onRouteResult receives ctx.getTopChild, the response and per-request info before the
 * response is returned.
 */
package veltelix.akka.http

import akka.actor._
import akka.http.scaladsl.model._
import akka.http.scaladsl.server._
import akka.http.scaladsl.settings.{ParserSettings, RoutingSettings}
import akka.http.scaladsl.util.FastFuture._
import akka.stream.Materializer
import veltelix.akka.actor.DefaultActorImplicits

import scala.concurrent.Future

trait HttpListenerService extends Actor
    with ActorLogging
    with DefaultActorImplicits
    with FailureHandling
    with Directives {
  // MARK: abstract
  def route: Route
  implicit def materializer: Materializer

  // MARK: impl
  override def receive: Receive = {
    case x: HttpRequest =>
      val info = newRoutingInfo()
      // The reply is the Future object itself, so the sender must unwrap it.
      sender ! routeHandler(x, info)
  }

  type RoutingInfo
  /**
   * Defaults to null; override both the type and this method to pass data to onRouteResult.
   */
  def newRoutingInfo(): RoutingInfo = null.asInstanceOf[RoutingInfo]

  implicit val routingLog: RoutingLog = RoutingLog(log)
  implicit val routingSettings: RoutingSettings = RoutingSettings(system)
  implicit val parserSettings: ParserSettings = ParserSettings(system)

  def sealRoute(): Route = {
    Route.seal(route)(
      routingSettings,
      parserSettings,
      rejectionHandler,
      exceptionHandler(routingSettings)
    )
  }

  /**
   * Declared after the implicit settings vals, so they are already set when sealRoute runs here.
   */
  val routeHandler: (HttpRequest, RoutingInfo) => Future[HttpResponse] = {
    val sealedRoute = sealRoute()
    (request, info) => {
      val ctx = wrapRequestContext(createRequestContext(request))
      sealedRoute.apply(ctx).fast map {
        case RouteResult.Complete(response) =>
          onRouteResult(ctx.getTopChild, response, info)
          response
        // Route.seal turns rejections into responses, so reaching this branch fails the returned
        // Future.
        case RouteResult.Rejected(rejected) => throw new IllegalStateException(s"Unhandled rejections '$rejected', unsealed RejectionHandler?!")
      }
    }
  }

  def wrapRequestContext(original: RequestContext): RequestContextWrapper = {
    new RequestContextWrapperImpl(original)
  }

  def createRequestContext(request: HttpRequest): RequestContext =
    new RequestContextImpl(request, routingLog.requestLog(request), routingSettings, parserSettings)(context.dispatcher, materializer)

  def onRouteResult(ctx: RequestContext, response: HttpResponse, info: RoutingInfo): Unit = {
    // do nothing
  }
}

abstract class HttpListenerServiceImpl()(
  implicit
  val materializer: Materializer)
  extends HttpListenerService
