package veltelix.akka.caching

import akka.actor.{Actor, ActorRef, Props}

/**
 * Hands each CacheEntry it receives to cache, wrapped with its key.
 */
trait CacheManager extends Actor {

  def cache(r: RouterEnvelope[Any, Any]): Unit

  override def receive: Receive = {
    case entry: CacheEntry[_] => cache(RouterEnvelope(entry.key, entry))
  }

  def getOrCreateChild(name: String, props: Props): ActorRef =
    context.child(name).getOrElse(context.actorOf(props, name))
}
