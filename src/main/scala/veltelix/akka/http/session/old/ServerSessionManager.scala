/*
 * Declares an empty session-manager type, parameterized by the session data type T.
 */
package veltelix.akka.http.session.old

trait ServerSessionManager[T]
