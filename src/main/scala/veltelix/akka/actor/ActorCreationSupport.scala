package veltelix.akka.actor

import akka.actor.{ActorRef, ActorSystem, Props}
import veltelix.akka.core.ActorSystemProvider

/**
 * Creates top-level actors through the system, so it may be called from any thread, also from
 * a Future callback inside an actor.
 */
trait ActorCreationSupport extends ActorSystemProvider {
  def createActor(props: Props): ActorRef = ActorCreationSupport.createTopActor(props)(system)
}

object ActorCreationSupport {
  def createTopActor(props: Props)(implicit system: ActorSystem): ActorRef = system.actorOf(props)
}
