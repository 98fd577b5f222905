/*
 * Tests SessionDirectives. Basic authentication goes through an auth actor, with an AuthResult
 * recorded for each attempt. ExampleRouter then issues a session cookie that stands in for the
 * credentials until it expires.
 */
package veltelix.akka.http

import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers._
import akka.http.scaladsl.server.{RequestContext, Route}
import akka.stream.Materializer
import akka.util.Timeout
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import veltelix.akka.actor.OpFailure
import veltelix.akka.http.TestSupport._
import veltelix.akka.http.authentication._
import veltelix.akka.http.directives.SessionDirectives
import veltelix.akka.http.example.{ExampleRouter, UserTableAuthActor}
import veltelix.akka.http.session.SessionManager
import veltelix.akka.util.GlobalSettings

import scala.collection.JavaConverters._
import scala.concurrent.duration._

class SessionDirectivesTest {
  /**
   * A var because each test builds its own system from the config string it needs, inside the test
   * body, and shutdown terminates whichever one was made.
   */
  var system: ActorSystem = _

  @AfterEach def shutdown(): Unit = await(system.terminate())

  def users(): ActorRef = system.actorOf(Props(new UserTableAuthActor(Map("user" -> "password"))))

  /**
   * Starts the system from the given config and gives the router a session manager using the
   * lifetime from the auth config.
   */
  def exampleRouter(config: String): ExampleRouter = {
    system = newSystem(config)
    val sessionManager = system.actorOf(SessionManager.props(AuthConfig.from(system).session.lifetime))
    new ExampleRouter(users(), sessionManager)(system)
  }

  def get(router: RouterService, headers: HttpHeader*): HttpResponse =
    await(router.handle(HttpRequest(uri = "/private", headers = headers.toList)))

  @Test def basicAuthenticationAsksTheAuthActor(): Unit = {
    system = newSystem("app.http-server.auth.realm = test")
    val table = users()
    // Sits in front of the user table and answers a login as "down" with an OpFailure, as if the
    // auth service had failed. Everything else is forwarded, so the table replies to the original
    // sender.
    val authActor = system.actorOf(Props(new Actor {
      def receive: Receive = {
        case AuthContext(Some(UserPasswordCredentials("down", _)), _) => sender() ! OpFailure(new RuntimeException, "down", null)
        case message => table forward message
      }
    }))
    // A concurrent queue because the result callback may run on a thread other than the test's.
    val results = new ConcurrentLinkedQueue[AuthResult[String]]()
    val router = new RouterServiceImpl()(system, Materializer(system)) with SessionDirectives {
      val globalSettings = new GlobalSettings()(Timeout(5.seconds))
      val authConfig: AuthConfig = AuthConfig.from(system)
      val sessionManager: ActorRef = ActorRef.noSender
      def route: Route = withBasic(UserPasswordAuthenticator[String](authActor),
        (result: AuthResult[String], _: RequestContext) => results.add(result)) { user => complete(user) }
    }
    // The forwarded header supplies the client host recorded in each result.
    val forwarded = `X-Forwarded-For`(RemoteAddress(InetAddress.getByName("127.0.0.5")))
    def login(user: String, password: String) = get(router, forwarded, Authorization(BasicHttpCredentials(user, password)))

    // Without credentials the answer is 401 with a Basic challenge naming the configured realm.
    val missing = get(router, forwarded)
    assertEquals(StatusCodes.Unauthorized, missing.status)
    assertEquals(Some("Basic realm=\"test\""), missing.header[`WWW-Authenticate`].map(_.value))
    assertEquals(StatusCodes.Unauthorized, login("user", "wrong").status)
    assertEquals("user", bodyOf(login("user", "password"))(system))
    // An OpFailure from the auth actor also ends as 401, not as a server error.
    assertEquals(StatusCodes.Unauthorized, login("down", "password").status)
    // Each of the four requests adds one result, in order. Only the successful login carries a
    // user, and every result has the forwarded host.
    assertEquals(List(None, None, Some("user"), None), results.asScala.toList.map(_.user))
    assertEquals(Set("127.0.0.5"), results.asScala.map(_.host).toSet)
  }

  @Test def sessionCookieReplacesCredentials(): Unit = {
    val router = exampleRouter("app.http-server.auth.session { lifetime = 60000, cookie { name = sid, path = /app, secure = false } }")
    val login = get(router, Authorization(BasicHttpCredentials("user", "password")))
    val cookie = login.header[`Set-Cookie`].get.cookie
    // A lifetime of 60000 appears as a max-age of 60, so the lifetime is read in milliseconds and
    // max-age is in seconds. The cookie is HTTP-only and, as configured, not secure.
    assertEquals(("sid", Some(60L), Some("/app"), false, true), (cookie.name, cookie.maxAge, cookie.path, cookie.secure, cookie.httpOnly))
    assertTrue(cookie.value.matches("[0-9a-f]{32}"))
    val body = bodyOf(login)(system)
    assertTrue(body.contains(cookie.value))

    // Sending only the cookie gives the same body as the login, so the session replaces the
    // credentials.
    assertEquals(body, bodyOf(get(router, Cookie("sid", cookie.value)))(system))
    assertEquals(StatusCodes.Unauthorized, get(router, Cookie("sid", "0" * 32)).status)
  }

  @Test def sessionExpiresAfterItsLifetimeUnused(): Unit = {
    val router = exampleRouter("app.http-server.auth.session.lifetime = 300")
    val login = get(router, Authorization(BasicHttpCredentials("user", "password")))
    val cookie = login.header[`Set-Cookie`].get.cookie
    // Waiting more than three times the 300 ms lifetime, with no use in between, lets the session
    // expire before the next request.
    Thread.sleep(1000)
    assertEquals(StatusCodes.Unauthorized, get(router, Cookie(cookie.name, cookie.value)).status)
  }
}
