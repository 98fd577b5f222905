/*
 * Wraps a router's request handling so that each successful request and response is handed, with a
 * running timer, to a new top-level actor that calls the implementer's logger. A failed future is
 * written to the error log instead.
 */
package veltelix.akka.http.logging

import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import veltelix.akka.actor.ActorCreationSupport
import veltelix.akka.http.RouterService
import veltelix.time.{DefaultElapsedTimeCalculator, ElapsedTime}

import scala.concurrent.Future
import scala.util.{Failure, Success}

trait LoggingRouterService extends RouterService {

  type RequestLogger = (HttpRequest, HttpResponse, ElapsedTime) => Unit

  /**
   * Implementers supply this callback, which is passed into RequestLoggerActor together with the
   * timer.
   */
  def logRequestResponse: RequestLogger

  override def handle(request: HttpRequest): Future[HttpResponse] = {
    // Started before super.handle, so the measured time includes request processing.
    val timeCalc = DefaultElapsedTimeCalculator()
    super.handle(request)
      .andThen {
        case Success(response) =>
          // One actor per successful response; failures skip logRequestResponse entirely.
          val loggerActor = ActorCreationSupport.createTopActor(RequestLoggerActor.props(logRequestResponse, timeCalc))(system)
          loggerActor ! RequestLoggerActor.RequestLoggingInfo(request, response)
        case Failure(ex) =>
          log.error(ex, s"Unable log response when error on processing request: $request")
      }
  }

}
