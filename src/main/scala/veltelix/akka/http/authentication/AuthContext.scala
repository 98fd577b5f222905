/*
 * Pairs optional credentials of any type with a host string.
 */
package veltelix.akka.http.authentication

case class AuthContext[T](credentials: Option[T], host: String)
