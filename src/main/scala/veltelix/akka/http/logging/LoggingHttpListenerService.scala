package veltelix.akka.http.logging

import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.server.RequestContext
import veltelix.akka.actor.ActorCreationSupport
import veltelix.akka.http.HttpListenerService
import veltelix.time.{DefaultElapsedTimeCalculator, ElapsedTime}

trait LoggingHttpListenerService extends HttpListenerService with ActorCreationSupport {

  override type RoutingInfo = ElapsedTime.Calculator

  def requestLogger: RequestLogger

  // Each finished request is handed to a fresh logger actor together with its timing
  override def onRouteResult(ctx: RequestContext, response: HttpResponse, info: RoutingInfo): Unit = {
    // The timing travels through props, not the message; the logger gets ctx, not the request.
    val loggerActor = createActor(RequestLoggerActor.props((_: HttpRequest, res: HttpResponse, elapsed: ElapsedTime) => requestLogger.log(ctx, res, elapsed), info))
    loggerActor ! RequestLoggerActor.RequestLoggingInfo(ctx.request, response)
  }

  /**
   * Each call builds a new calculator, which onRouteResult later hands to that request's logger
   * actor as its timing.
   */
  override def newRoutingInfo(): RoutingInfo = DefaultElapsedTimeCalculator()
}
