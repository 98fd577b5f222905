/*
 * Provides akka-http directives that combine HTTP Basic login with cookie-backed sessions held by
 * a session manager actor. withSession reads the session cookie. If the cookie is absent, or the
 * manager has no session for its id, basicWithSession runs withBasic, stores new SessionData under
 * a fresh id and sets the cookie. A session that is found is provided and its cookie sent again.
 * authConfig supplies the cookie settings, the session lifetime and the Basic realm.
 */
package veltelix.akka.http.directives

import akka.actor.ActorRef
import akka.http.scaladsl.model.headers._
import akka.http.scaladsl.server.directives._
import akka.http.scaladsl.server.directives.BasicDirectives._
import akka.http.scaladsl.server.directives.CookieDirectives._
import akka.http.scaladsl.server.directives.FutureDirectives._
import akka.http.scaladsl.server.directives.SecurityDirectives._
import akka.http.scaladsl.server.{Directive1, RequestContext}
import akka.pattern.ask

import veltelix.akka.core.ActorSystemProvider
import veltelix.akka.util.GlobalSettings
import veltelix.akka.http.authentication._
import veltelix.util.StringHelper

import veltelix.akka.http.session.{SessionData, SessionActor}

import veltelix.akka.http.HttpHelper._

import akka.http.scaladsl.util.FastFuture, FastFuture._

trait SessionDirectives extends ActorSystemProvider {

  val globalSettings: GlobalSettings

  import globalSettings._

  def authConfig: AuthConfig

  def sessionManager: ActorRef

  /**
   * This callback sees each Basic authentication attempt, successful or not, together with the
   * request context, before the directive accepts or challenges.
   */
  type OnAuthResult[U] = (AuthResult[U], RequestContext) => Unit

  //第一次认证用户名和密码, 并创建session
  //再次请求, 只需取得cookie里的sessionId获取用户认证信息.

  def createSessionId(): String = {
    // A random UUID with its hyphens removed gives 32 hex characters, so
    // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
    java.util.UUID.randomUUID().toString.replace("-", StringHelper.EMPTY)
  }

  def createSessionCookie(sessionId: String): HttpCookie = {

    // Expiry comes only from Max-Age, which is the session lifetime in seconds (a 30 minute
    // lifetime gives 1800), because expires is left empty.
    HttpCookie(
      name = authConfig.session.cookieConfig.name,
      value = sessionId,
      expires = None,
      maxAge = Some(authConfig.session.lifetime.toSeconds),
      domain = authConfig.session.cookieConfig.domain,
      path = authConfig.session.cookieConfig.path,
      secure = authConfig.session.cookieConfig.secure,
      httpOnly = authConfig.session.cookieConfig.httpOnly
    )
  }

  def withBasic[U](authenticator: UserPasswordAuthenticator[U], onAuthResult: OnAuthResult[U]): AuthenticationDirective[U] =
    AuthenticationDirective[U](
      extractExecutionContext.flatMap { implicit ec =>
        extractRequestContext.flatMap { ctx =>
          val address = getClientAddress(ctx.request.headers)
          // cred is None when no Basic Authorization header is sent; UserPasswordCredentials turns
          // that into Credentials.Missing, so the authenticator is still consulted.
          authenticateOrRejectWithChallenge { cred: Option[BasicHttpCredentials] =>

            authenticator(UserPasswordCredentials(cred), address)(akkaAskTimeout, ec).fast.map { (result: AuthResult[U]) =>

              // onAuthResult may be null, which is the default from withSession, so it is called
              // only when it is set.
              if (onAuthResult != null) onAuthResult(result, ctx)

              result match {
                // A successful result must carry a user for get; every other result answers with a
                // Basic challenge for the configured realm.
                case r: AuthResult[U] if r.successed => AuthenticationResult.success(r.user.get)
                case _: AuthResult[U] => AuthenticationResult.failWithChallenge(challengeFor(authConfig.realm))
              }
            }
          }
        }
      })

  def challengeFor(realm: Option[String]) = HttpChallenge(scheme = "Basic", realm = realm, params = Map.empty[String, String])

  def withSession[U](userAuthenticator: UserPasswordAuthenticator[U],
                     onAuthResult: OnAuthResult[U] = null): AuthenticationDirective[SessionData[U]] =
    AuthenticationDirective[SessionData[U]](optionalCookie(authConfig.session.cookieConfig.name).flatMap { cookieOpt =>

      cookieOpt match {

        case None => //no session cookie found, require login using username and password
          basicWithSession(userAuthenticator, onAuthResult)

        case Some(cookie) =>

          val sessionId = cookie.value

          // The session manager looks up the id from the cookie; when it replies None, the request
          // falls back to username and password login.
          onSuccess((sessionManager ? SessionActor.GetSession(sessionId)).mapTo[Option[SessionData[U]]]).flatMap {
            case None => //sesson超时了
              basicWithSession(userAuthenticator, onAuthResult)
            case Some(sessionData) =>
              // Sending the cookie again restarts its Max-Age on each request that finds a live
              // session.
              provideWithSetCookie(sessionId, sessionData)
          }
      }
    })

  private def provideWithSetCookie[U](sessionId: String, sessionData: SessionData[U]): Directive1[SessionData[U]] =
    setCookie(createSessionCookie(sessionId)).tflatMap { _ =>
      provide(sessionData)
    }

  private def basicWithSession[U](userAuthenticator: UserPasswordAuthenticator[U],
                                  onAuthResult: OnAuthResult[U]): AuthenticationDirective[SessionData[U]] =
    AuthenticationDirective[SessionData[U]](withBasic(userAuthenticator, onAuthResult).flatMap { user =>

      val sessionId = createSessionId()
      val sessionData = SessionData(sessionId, user)

      // The manager's reply is ignored; the cookie is set only after the UpdateSession ask
      // completes, and a failed ask fails the route through onSuccess.
      onSuccess((sessionManager ? SessionActor.UpdateSession(sessionId, sessionData)).mapTo[Option[SessionData[U]]]).flatMap { _ =>
        provideWithSetCookie(sessionId, sessionData)
      }
    })

}
