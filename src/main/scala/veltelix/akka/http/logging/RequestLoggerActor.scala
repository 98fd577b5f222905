/*
 * An actor that handles one request/response pair, passes it to the supplied logging function with
 * an elapsed time from the calculator, and then stops itself. An unrecognised message also stops
 * it.
 */
package veltelix.akka.http.logging

import akka.actor.{Actor, Props}
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import veltelix.akka.actor.PropsProvider
import veltelix.time.ElapsedTime
import veltelix.time.ElapsedTime.Calculator

/**
 * This actor is intended to log request/response and then stop.
 */
class RequestLoggerActor(requestLogger: (HttpRequest, HttpResponse, ElapsedTime) => Unit, timeCalc: Calculator) extends Actor {

  import RequestLoggerActor.RequestLoggingInfo

  def receive: Receive = {
    case RequestLoggingInfo(request, response) =>
      // The calculator runs only when the message is handled, so the time logged runs up to the
      // point the message is handled, not to when it was sent.
      requestLogger(request, response, timeCalc())
      context stop self

    case _ => context stop self
  }
}

object RequestLoggerActor extends PropsProvider[RequestLoggerActor] {

  def props(requestLogger: (HttpRequest, HttpResponse, ElapsedTime) => Unit, timeCalc: Calculator): Props =
    super.props(requestLogger, timeCalc)

  case class RequestLoggingInfo(request: HttpRequest, response: HttpResponse)

}
