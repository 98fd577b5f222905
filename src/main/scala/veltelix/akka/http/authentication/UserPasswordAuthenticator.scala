/*
 * Authenticates credentials by asking an authentication actor: the credentials and the client host
 * go into an AuthContext, and the actor's reply becomes an AuthResult. The companion object builds
 * an instance around a given actor reference.
 */
package veltelix.akka.http.authentication

import scala.concurrent.{ExecutionContext, Future}

import akka.actor.ActorRef
import akka.http.scaladsl.model.RemoteAddress
import akka.http.scaladsl.server.directives.Credentials
import akka.pattern.ask
import akka.util.Timeout

import veltelix.akka.actor.OpFailure
import veltelix.akka.http.HttpHelper

trait UserPasswordAuthenticator[T] {

  def authActor: ActorRef

  def apply(credentials: Credentials, clientAddress: Option[RemoteAddress])
           (implicit timeout: Timeout, ec: ExecutionContext): Future[AuthResult[T]] = {

    val host = HttpHelper.extractClientHost(clientAddress)

    // Missing credentials still reach the actor, as a context with no credentials, so the actor
    // decides what anonymous requests get.
    val context = credentials match {
      case Credentials.Missing => AuthContext(credentials = None, host = host)
      case c@UserPasswordCredentials(_, _) => AuthContext(credentials = Some(c), host = host)
    }

    (authActor ? context).map {
      case res: AuthResult[T] => res
      // An OpFailure reply becomes a failed AuthResult with no user, carrying the failure's text
      // and cause, so callers always get one result type.
      case failure: OpFailure => AuthResult(None, host, AuthFailure(failure.causeText, failure.cause))
    }
  }

}

object UserPasswordAuthenticator {

  def apply[T](authActorRef: ActorRef) = new UserPasswordAuthenticator[T] {
    override def authActor: ActorRef = authActorRef
  }

}
