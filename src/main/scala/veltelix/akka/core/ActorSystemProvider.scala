/*
 * Declares the implicit ActorSystem that the other mixins build on.
 */
package veltelix.akka.core

import akka.actor.ActorSystem

trait ActorSystemProvider {
  implicit def system: ActorSystem
}
