/*
 * Inside an actor, supplies the actor's own system and dispatcher as implicits for futures and
 * Akka calls.
 */
package veltelix.akka.actor

import akka.actor.{Actor, ActorSystem}

import scala.concurrent.ExecutionContextExecutor

trait DefaultActorImplicits { this: Actor =>
  implicit def system: ActorSystem = context.system

  implicit def executionContext: ExecutionContextExecutor = context.dispatcher
}
