/*
 * Tests HttpClientActor against a local echo server, asking each request of the actor and reading
 * back what was sent from the echoed line. The cases cover a byte body with a custom header, and
 * parameters placed in the query for GET and in a text body for POST. They also cover the
 * OpFailure reply, carrying the request's context data, when nothing listens. Under JUnit's
 * per-test instances, every test gets a fresh system and terminates it afterwards.
 */
package veltelix.akka.http

import java.net.{ServerSocket, URL}

import akka.actor.{ActorSystem, Props}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.pattern.ask
import akka.stream.Materializer
import akka.util.Timeout
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import veltelix.akka.actor.OpFailure
import veltelix.akka.http.HttpClientActor.{Request, Response}
import veltelix.akka.http.TestSupport._

import scala.collection.immutable.Seq
import scala.concurrent.duration._

class HttpClientActorTest {
  /**
   * With retries off, a refused connection fails on its first attempt.
   */
  implicit val system: ActorSystem = newSystem("akka.http.host-connection-pool.max-retries = 0")
  implicit val timeout: Timeout = 5.seconds
  import system.dispatcher

  @AfterEach def shutdown(): Unit = await(system.terminate())

  val client = system.actorOf(Props(new HttpClientActor()(Materializer(system))))

  /**
   * Answers with what it received: method, query, content type, X-Test header and body.
   */
  lazy val echoUrl: String = {
    // Port 0 lets the OS choose a free port, which is read back from the binding. Being lazy, the
    // server starts only in tests that use echoUrl.
    val binding = await(Http().bindAndHandleAsync(request => Unmarshal(request.entity).to[String].map { body =>
      val header = request.headers.find(_.is("x-test")).map(_.value).getOrElse("-")
      // Absent pieces print as "-", so each field keeps its place; a GET without a body shows its
      // content type as none/none.
      HttpResponse(entity = s"${request.method.value} ${request.uri.rawQueryString.getOrElse("-")} ${request.entity.contentType} $header $body")
    }, "127.0.0.1", 0))
    s"http://127.0.0.1:${binding.localAddress.getPort}/echo"
  }

  /**
   * Only an OK reply with the "ctx" context data matches. Anything else, such as an OpFailure,
   * fails the test with a MatchError.
   */
  def echo[T](request: Request[T, String]): String = await(client ? request) match {
    case Response(StatusCodes.OK, data, "ctx") => new String(data, "UTF-8")
  }

  @Test def postsBytesWithHeaders(): Unit =
    assertEquals("POST - application/octet-stream 1 hello", echo(Request(new URL(echoUrl), HttpMethods.POST,
      "hello".getBytes("UTF-8"), Seq(RawHeader("X-Test", "1")), "ctx")))

  @Test def sendsParamsInQueryForGetAndAsTextForPost(): Unit = {
    val params = Seq("a" -> "1", "b" -> "x y")
    // The params follow the URL's own query c=3, and in the query the space shows as +, whereas
    // the POST body below encodes it as %20.
    assertEquals("GET c=3&a=1&b=x+y none/none - ", echo(Request(new URL(echoUrl + "?c=3"), HttpMethods.GET, params, Nil, "ctx")))
    assertEquals("POST - text/plain; charset=UTF-8 - a=1&b=x%20y", echo(Request(new URL(echoUrl), HttpMethods.POST, params, Nil, "ctx")))
  }

  @Test def answersOpFailureWhenTheRequestFails(): Unit = {
    // Opening and closing a server socket yields a local port that most likely has no listener, so
    // the connection is refused.
    val socket = new ServerSocket(0)
    socket.close()
    val reply = await(client ? Request(new URL(s"http://127.0.0.1:${socket.getLocalPort}/"), HttpMethods.GET, "x".getBytes, Nil, "ctx"))
    assertEquals("ctx", reply.asInstanceOf[OpFailure].ctxData)
  }
}
