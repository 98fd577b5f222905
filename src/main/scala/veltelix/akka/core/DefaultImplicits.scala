/*
 * Derives the implicit execution context from the provided system's default dispatcher.
 */
package veltelix.akka.core

import scala.concurrent.ExecutionContextExecutor

trait DefaultImplicits extends ActorSystemProvider {
  implicit def executionContext: ExecutionContextExecutor = system.dispatcher
}
