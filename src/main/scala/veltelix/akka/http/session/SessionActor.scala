/*
 * Keeps one session's data inside an actor that stops itself once `lifetime` passes without a
 * request. Each received message restarts a one-shot PoisonPill timer. An UpdateSession message
 * replaces the stored data, and the actor replies with it. A GetSession message replies with the
 * current Option, and the actor stops if nothing was ever stored.
 */
package veltelix.akka.http.session

import akka.actor.{Actor, ActorLogging, Cancellable, PoisonPill, Props}
import akka.event.LoggingReceive
import veltelix.akka.actor.DefaultActorImplicits
import veltelix.akka.caching.CacheEntry

import scala.concurrent.duration._

object SessionActor {

  def props(sid: String, lifetime: FiniteDuration): Props = Props(
    new SessionActor(sid, lifetime)
  )

  sealed abstract class SessionCacheEntry extends CacheEntry[String]
  case class GetSession(key: String) extends SessionCacheEntry
  case class UpdateSession[U](key: String, sessionData: SessionData[U]) extends SessionCacheEntry

}
class SessionActor[U](sid: String, lifetime: FiniteDuration)
    extends Actor
    with ActorLogging
    with DefaultActorImplicits {

  import SessionActor._

  private var optCurrentSession: Option[SessionData[U]] = None
  /**
   * Stays null until preStart schedules the first timer, so cancelScheduler checks for null before
   * cancelling.
   */
  private var terminateScheduler: Cancellable           = null

  override def preStart(): Unit = {
    log.debug(s"SessionActor($sid): started!")
    updateScheduler()
  }

  override def postStop(): Unit = {
    log.debug(s"SessionActor($sid): stopped!")
  }

  // Restarts the countdown after which the actor is sent a PoisonPill
  def updateScheduler(): Unit = {
    cancelScheduler()
    terminateScheduler = context.system.scheduler
      .scheduleOnce(lifetime, self, PoisonPill)
  }

  def cancelScheduler(): Unit = {
    if (terminateScheduler != null) {
      terminateScheduler.cancel()
    }
  }

  override def receive = LoggingReceive {

    case msg =>
      log.debug(s"SessionActor($sid): Request received: $msg from ${sender().path.address}")
      // The countdown restarts before the message is handled, so a session lives `lifetime` past
      // its latest request.
      updateScheduler()
      msg match {

        case GetSession(_) =>
          // An empty session means no update was ever received, so the timer is cancelled and the
          // actor stops. It still replies None, because stopping takes effect only after this
          // message is handled.
          if (optCurrentSession.isEmpty) {
            cancelScheduler()
            context stop self
          }
          sender ! optCurrentSession

        // Needs @unchecked because U is erased at runtime, so the data is stored as this actor's U
        // without any type check.
        case update: UpdateSession[U] @unchecked =>
          optCurrentSession = Some(update.sessionData)
          sender ! optCurrentSession
      }
  }
}
