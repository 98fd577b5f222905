/*
 * Asynchronous storage of session data, keyed by a selector string.
 */
package veltelix.akka.http.session.old

import scala.concurrent.Future

trait ServerSessionStorage[T] {
  def lookup(selector: String): Future[Option[T]]
  /**
   * data is passed by name, so each implementation decides whether and when it is evaluated.
   */
  def store(selector: String, data: ⇒ Future[Option[T]]): Future[Option[T]]
  def remove(selector: String): Future[Option[T]]
}
