/*
 * Server lifecycle whose public start and stop only delegate to the starting and stopping hooks an
 * implementation supplies.
 */
package veltelix.akka

import veltelix.akka.core.DefaultImplicits
import veltelix.akka.logging.LoggingProvider

import scala.concurrent.Future

trait AkkaServer extends DefaultImplicits with LoggingProvider {

  def start(): Future[Unit] = starting()

  def stop(): Future[Unit] = stopping()

  protected def starting(): Future[Unit]

  protected def stopping(): Future[Unit]
}
