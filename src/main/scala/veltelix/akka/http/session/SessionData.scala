/*
 * A session pairs a string id with data of any type, and the companion's apply builds the hidden
 * case-class implementation.
 */
package veltelix.akka.http.session

/*
 *
 * SessionData definition
 *
 */

/**
 * SessionData companion object
 */
object SessionData {
  def apply[T](id: String, data: T): SessionData[T] = SessionDataImpl(id, data)
}

/**
 * Because it is private, callers see only the trait.
 */
private case class SessionDataImpl[T](id: String, data: T) extends SessionData[T]

/**
 * SessionData definition
 */
trait SessionData[T] {
  def id: String
  def data: T
}
