/*
 * Gives each mixer a logger named after its runtime class, created on first use.
 */
package veltelix.akka.logging

import akka.event.{Logging, LoggingAdapter}
import veltelix.akka.core.ActorSystemProvider

trait LoggingProvider extends ActorSystemProvider {
  lazy val log: LoggingAdapter = Logging(system, getClass)
}
