package veltelix.akka.http

import akka.actor.ActorSystem
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.{Directives, Route, RoutingLog}
import akka.http.scaladsl.settings.{ParserSettings, RoutingSettings}
import akka.stream.Materializer
import veltelix.akka.core.DefaultImplicits
import veltelix.akka.logging.LoggingProvider

import scala.concurrent.Future

/**
 * Service providing the akka-http route handler flow.
 */
trait RouterService extends Directives with FailureHandling with DefaultImplicits with LoggingProvider {

  /**
   * Passed explicitly to `Route.asyncHandler` below, alongside the settings and handlers.
   */
  implicit def materializer: Materializer

  /**
   * Lazy so that `log` and `system` are read on first use rather than during trait initialisation,
   * when an implementing class may not have set them yet.
   */
  implicit lazy val routingLog     = RoutingLog(log)
  implicit lazy val routingSettings = RoutingSettings(system)
  implicit lazy val parserSettings  = ParserSettings(system)

  /**
   * The routes that are handling the requests.
   * @return The Route that handles the requests of the service.
   */
  def route: Route

  /**
   * The supplied route is sealed by wrapping the executions with exception and rejection
   * handling provided by this trait.
   */
  protected lazy val requestHandler: HttpRequest => Future[HttpResponse] = Route.asyncHandler(
    route
  )(
    routingSettings,
    parserSettings,
    materializer,
    routingLog,
    executionContext,
    rejectionHandler,
    exceptionHandler
  )

  /**
   * Handles the supplied request using this services route implementation
   * @param request The request to handle.
   * @return The result of the request.
   */
  def handle(request: HttpRequest): Future[HttpResponse] = requestHandler(request)
}

/**
 * Constructor vals implement the abstract `system` and `materializer`, so subclasses only supply
 * `route`.
 */
abstract class RouterServiceImpl(implicit
                                  val system: ActorSystem, // 需要有一个 implicit 的 ActorSystem binding
                                  val materializer: Materializer
) extends RouterService
