/*
 * Sends each cached request to a per-key SessionActor child, found or created by its name. The
 * original message is forwarded, so the session actor replies to the first sender.
 */
package veltelix.akka.http.session

import akka.actor.Props
import veltelix.akka.caching.{CacheManager, RouterEnvelope}

import scala.concurrent.duration.FiniteDuration

/**
 * SessionManager Actor's companion object
 */
object SessionManager {

  val DEFAULT_NAME = "sessionManager"

  def props(sessionLifetime: FiniteDuration): Props = Props(
    new SessionManager(sessionLifetime)
  )

}

/**
 * SessionManager Actor definition
 */
class SessionManager(sessionLifetime: FiniteDuration) extends CacheManager {

  override def cache(r: RouterEnvelope[Any, Any]) = {
    val sid       = r.key.toString
    // The key's toString forms the child name, so key 42 gives "session-42", and equal keys share
    // one actor.
    val actorName = "session-" + sid
    getOrCreateChild(actorName, SessionActor.props(sid, sessionLifetime)) forward r.msg
  }

}
