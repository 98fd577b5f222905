/*
 * Pairs a user value of any type with the client host it came from.
 */
package veltelix.akka.http.authentication

case class UserContext[U](user: U, host: String)
