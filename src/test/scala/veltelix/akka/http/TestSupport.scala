/*
 * Shared test helpers: systems set up for a local server on a free port, blocking waits capped at
 * ten seconds, and reading a response body or sending a request on a given system.
 */
package veltelix.akka.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.unmarshalling.Unmarshal
import com.typesafe.config.ConfigFactory

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Success

object TestSupport {

  /**
   * The per-test config comes after the defaults in the same text, so it can override interface
   * and port, and the loaded application config fills in the rest.
   */
  def newSystem(config: String = ""): ActorSystem = ActorSystem("test", ConfigFactory.parseString(
    s"app.http-server { interface = 127.0.0.1, port = 0 }\n$config").withFallback(ConfigFactory.load()))

  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  def bodyOf(response: HttpResponse)(implicit system: ActorSystem): String = await(Unmarshal(response.entity).to[String])

  def send(request: HttpRequest)(implicit system: ActorSystem): HttpResponse = await(Http().singleRequest(request))

  /**
   * A caller's server that keeps the port it was bound to.
   */
  class TestServer(val system: ActorSystem, val router: RouterService) extends HttpServer {
    @volatile var port: Int = 0

    override protected def bind(interface: String, port: Int): Future[Http.ServerBinding] =
      // Records the port the OS chose once binding succeeds. The field is volatile because andThen
      // runs its callback on a dispatcher thread.
      super.bind(interface, port).andThen { case Success(binding) => this.port = binding.localAddress.getPort }
  }
}
