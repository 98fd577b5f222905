/*
 * Tests HttpServer through TestServer on a free local port. The cases cover serving through a
 * router and refusing connections after stop, and failure answers that leave out exception text
 * while a bad request's detail stays. They also cover logging through LoggingRouterService, and
 * stop completing even when start failed on a taken port. The system turns verbose error messages
 * on, and the bad request's detail appears in the body.
 */
package veltelix.akka.http

import java.net.{ConnectException, Socket}

import akka.actor.ActorSystem
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import veltelix.akka.http.TestSupport._
import veltelix.akka.http.logging.LoggingRouterService
import veltelix.time.ElapsedTime

import scala.concurrent.Promise

class HttpServerTest {
  implicit val system: ActorSystem = newSystem("akka.http.routing.verbose-error-messages = on")

  @AfterEach def shutdown(): Unit = await(system.terminate())

  class Router(val route: Route) extends RouterServiceImpl

  /**
   * Waits for the binding, so server.port holds the real port before the server is returned.
   */
  def started(router: RouterService, system: ActorSystem = system): TestServer = {
    val server = new TestServer(system, router)
    await(server.start())
    server
  }

  def get(server: TestServer, path: String): HttpResponse = send(HttpRequest(uri = s"http://127.0.0.1:${server.port}$path"))

  @Test def servesThroughTheRouterAndUnbindsOnStop(): Unit = {
    val server = started(new Router(path("hello") { complete("hi") }))
    val response = get(server, "/hello")
    assertEquals((StatusCodes.OK, "hi"), (response.status, bodyOf(response)))
    await(server.stop())
    // After stop nothing listens on the port, so a plain TCP connect is refused.
    assertThrows(classOf[ConnectException], () => new Socket("127.0.0.1", server.port).close())
  }

  @Test def failuresAnswerWithStatusAndNoCause(): Unit = {
    val server = started(new Router(
      path("boom") { _ => throw new RuntimeException("secret cause") } ~
      path("bad") { failWith(IllegalRequestException(StatusCodes.BadRequest, "some detail")) }))

    val boom = get(server, "/boom")
    assertEquals(StatusCodes.InternalServerError, boom.status)
    assertFalse(bodyOf(boom).contains("secret cause"))
    val bad = get(server, "/bad")
    // The body ends with the exception's detail after a colon.
    assertEquals((StatusCodes.BadRequest, true), (bad.status, bodyOf(bad).endsWith(": some detail")))
    assertEquals(StatusCodes.NotFound, get(server, "/missing").status)
  }

  @Test def loggingRouterLogsEachAnsweredRequest(): Unit = {
    val logged = Promise[(HttpRequest, HttpResponse, ElapsedTime)]()
    val server = started(new Router(path("hello") { complete("hi") }) with LoggingRouterService {
      def logRequestResponse = (request, response, elapsed) => logged.success((request, response, elapsed))
    })
    get(server, "/hello")
    val (request, response, elapsed) = await(logged.future)
    assertEquals(("/hello", StatusCodes.OK), (request.uri.path.toString, response.status))
    assertTrue(elapsed.duration.toNanos > 0)
  }

  @Test def stopCompletesAfterAFailedStart(): Unit = {
    val router = new Router(complete("hi"))
    val first = started(router)
    // A second system configured with the port already in use makes its bind fail.
    val otherSystem = newSystem(s"app.http-server.port = ${first.port}")
    try {
      val second = new TestServer(otherSystem, router)
      // start must fail, yet the following stop must still complete rather than hang or throw.
      assertThrows(classOf[Exception], () => await(second.start()))
      await(second.stop())
    } finally await(otherSystem.terminate())
  }
}
