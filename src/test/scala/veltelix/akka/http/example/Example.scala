/*
 * Runs a demo HTTP server. `main` builds an actor system whose inline settings fall back to the
 * loaded config, then starts a user-table auth actor and a session manager. Both are handed to a
 * router that an `HttpServer` serves. Requests to "private" pass through `withSession`, using a
 * user/password authenticator that asks the auth actor. That actor replies with the user name only
 * when the password verifies. A shutdown hook stops the server before terminating the system.
 */
package veltelix.akka.http.example

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.server.Route
import akka.util.Timeout
import com.typesafe.config.ConfigFactory
import veltelix.akka.http.authentication._
import veltelix.akka.http.directives.SessionDirectives
import veltelix.akka.http.logging.LoggingRouterService
import veltelix.akka.http.session.SessionManager
import veltelix.akka.http.{HttpServer, RouterServiceImpl}
import veltelix.akka.util.GlobalSettings
import veltelix.time.ElapsedTime

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * A caller's auth actor over an in-memory table of user names and passwords.
 */
class UserTableAuthActor(users: Map[String, String]) extends Actor {
  def receive: Receive = {
    case AuthContext(Some(credentials: UserPasswordCredentials), host) =>
      // An unknown name gives None from `get`, and a failed `verify` filters the match out. For
      // example, "user" with "password" yields the name, while a wrong password yields None.
      val user = users.get(credentials.identifier).filter(password => credentials.verify(password, identity))
      sender() ! AuthResult(user.map(_ => credentials.identifier), host)
    // Any context without user/password credentials, including one with none at all, is answered
    // with no user and the same host.
    case AuthContext(_, host) => sender() ! AuthResult(None, host)
  }
}

/**
 * A public route, and a private one that answers with the session's user and id.
 */
class ExampleRouter(authActor: ActorRef, val sessionManager: ActorRef)(implicit system: ActorSystem)
  extends RouterServiceImpl with LoggingRouterService with SessionDirectives {

  val globalSettings = new GlobalSettings()(Timeout(5.seconds))
  val authConfig: AuthConfig = AuthConfig.from(system)
  val authenticator: UserPasswordAuthenticator[String] = UserPasswordAuthenticator[String](authActor)

  def logRequestResponse: RequestLogger = (request: HttpRequest, response: HttpResponse, elapsed: ElapsedTime) =>
    println(s"${request.method.value} ${request.uri.path} -> ${response.status} in ${elapsed.duration.toMillis} ms")

  def route: Route =
    path("public") { complete("Hello, anyone.\n") } ~
    path("private") {
      withSession(authenticator) { session => complete(s"Hello, ${session.data}; session ${session.id}.\n") }
    }
}

/**
 * Serves the example router until stopped.
 */
object Example {
  def main(args: Array[String]): Unit = {
    // The inline block sets interface, port 8080, realm and a non-secure session cookie.
    // Everything else comes from `ConfigFactory.load()`.
    val exampleSystem = ActorSystem("example", ConfigFactory.parseString(
      """app.http-server { interface = 127.0.0.1, port = 8080
        |  auth { realm = example, session.cookie.secure = false } }""".stripMargin).withFallback(ConfigFactory.load()))
    val authActor = exampleSystem.actorOf(Props(new UserTableAuthActor(Map("user" -> "password"))))
    val sessionManager = exampleSystem.actorOf(
      SessionManager.props(AuthConfig.from(exampleSystem).session.lifetime), SessionManager.DEFAULT_NAME)
    val server = new HttpServer {
      implicit val system: ActorSystem = exampleSystem
      val router = new ExampleRouter(authActor, sessionManager)
    }
    // Blocks until the server has started, up to 10 seconds, and an error or timeout propagates
    // out of `main`.
    Await.result(server.start(), 10.seconds)
    // `flatMap` makes termination wait for `stop()` to finish, and the hook waits at most 10
    // seconds for both.
    sys.addShutdownHook(Await.result(server.stop().flatMap(_ => exampleSystem.terminate())(exampleSystem.dispatcher), 10.seconds))
  }
}
