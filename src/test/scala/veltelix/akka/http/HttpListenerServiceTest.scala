/*
 * Tests listener actors that answer an HttpRequest message with a Future of the response. The
 * plain Listener checks a created reply, a redirect, the 404 for an unknown path, and a 500 that
 * hides the exception text. LoggingListener checks that its RequestLogger receives the context
 * derived last, the response and a positive elapsed time.
 */
package veltelix.akka.http

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.Location
import akka.http.scaladsl.server.{RequestContext, Route}
import akka.pattern.ask
import akka.stream.Materializer
import akka.util.Timeout
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import veltelix.akka.http.TestSupport._
import veltelix.akka.http.logging.{LoggingHttpListenerService, RequestLogger}
import veltelix.time.ElapsedTime

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}

class Listener(implicit materializer: Materializer) extends HttpListenerServiceImpl {
  type RoutingInfo = Unit

  def route: Route =
    path("value") { complete(StatusCodes.Created -> "made") } ~
    path("moved") { redirect("/there", StatusCodes.Found) } ~
    path("boom") { _ => throw new RuntimeException("secret cause") }
}

class LoggingListener(logged: Promise[(RequestContext, HttpResponse, ElapsedTime)])(implicit materializer: Materializer)
  extends HttpListenerServiceImpl with LoggingHttpListenerService {

  val requestLogger: RequestLogger = new RequestLogger {
    def log(ctx: RequestContext, response: HttpResponse, elapsedTime: ElapsedTime): Unit =
      // success completes the promise once, and a second logged request would make it throw.
      logged.success((ctx, response, elapsedTime))
  }

  def route: Route = path("items" / Segment) { id => complete(s"item $id") }
}

class HttpListenerServiceTest {
  implicit val system: ActorSystem = newSystem()
  implicit val timeout: Timeout = 5.seconds

  @AfterEach def shutdown(): Unit = await(system.terminate())

  /**
   * The reply is a Future[HttpResponse] rather than the response, so the ask result is typed as
   * that and flattened before waiting.
   */
  def answer(listener: ActorRef, path: String): HttpResponse =
    await((listener ? HttpRequest(uri = path)).mapTo[Future[HttpResponse]].flatten)

  @Test def answersWithTheSealedRoute(): Unit = {
    val listener = system.actorOf(Props(new Listener))
    val value = answer(listener, "/value")
    assertEquals((StatusCodes.Created, "made"), (value.status, bodyOf(value)))
    val moved = answer(listener, "/moved")
    assertEquals((StatusCodes.Found, Some(Location("/there"))), (moved.status, moved.header[Location]))
    // An unknown path yields 404, showing the route is sealed with default rejection handling.
    assertEquals(StatusCodes.NotFound, answer(listener, "/missing").status)
    val boom = answer(listener, "/boom")
    assertEquals(StatusCodes.InternalServerError, boom.status)
    assertFalse(bodyOf(boom).contains("secret cause"))
  }

  @Test def loggingListenerLogsTheTopChildContext(): Unit = {
    val logged = Promise[(RequestContext, HttpResponse, ElapsedTime)]()
    val listener = system.actorOf(Props(new LoggingListener(logged)))
    assertEquals("item 42", bodyOf(answer(listener, "/items/42")))
    val (ctx, response, elapsed) = await(logged.future)
    // The logged context has consumed the whole path, so its unmatched path is empty while its
    // request still shows /items/42. A context taken before path matching would still hold
    // /items/42 as unmatched.
    assertEquals(("/items/42", Uri.Path.Empty), (ctx.request.uri.path.toString, ctx.unmatchedPath))
    assertEquals(StatusCodes.OK, response.status)
    assertTrue(elapsed.duration.toNanos > 0)
  }
}
