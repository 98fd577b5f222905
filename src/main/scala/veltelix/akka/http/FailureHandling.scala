package veltelix.akka.http

import akka.http.scaladsl.model.{ IllegalRequestException, StatusCode, StatusCodes }
import akka.http.scaladsl.server._
import akka.http.scaladsl.settings.RoutingSettings

import scala.concurrent.Future
import scala.util.control.NonFatal

trait FailureHandling {
  implicit def rejectionHandler: RejectionHandler =
    RejectionHandler.default

  implicit def exceptionHandler(implicit routingSettings: RoutingSettings): ExceptionHandler =
    ExceptionHandler {
      // Must stay before the NonFatal case, which would also match this exception and answer 500
      // instead of its own status.
      case e: IllegalRequestException =>
        ctx => {
          ctx.log.warning(
            "Illegal request {}\n\t{}\n\tCompleting with '{}' response",
            ctx.request, e.info.formatPretty, e.status
          )
          // The log always gets full detail; the response body gets it only when
          // verboseErrorMessages is on.
          ctx.complete((e.status, e.info.format(routingSettings.verboseErrorMessages)))
        }

      // Fatal throwables are not matched and escape this handler.
      case NonFatal(ex) ⇒
        ctx ⇒ loggedFailureResponse(ctx, ex)
    }

  /**
    * Handles the failure by logging the exception and completing the request with the status code
    *
    * @param ctx Passed to provide a logger and complete the request
    * @param cause The exception that was thrown by the route
    * @param statusCode The HTTP Status code, defaults to `StatusCodes.InternalServerError`
    * @param routingSettings The routing settings in scope
    * @return The result of completing the request
    */
  protected def loggedFailureResponse(ctx: RequestContext, cause: Throwable, statusCode: StatusCode = StatusCodes.InternalServerError)(implicit routingSettings: RoutingSettings): Future[RouteResult] = {
    ctx.log.error(cause, "Error during processing of request {}", ctx.request)

    // Only the status reaches the client; the cause is only logged.
    ctx.complete(statusCode)
  }
}
