/*
 * Declares an empty cache type, parameterized by the session data type T.
 */
package veltelix.akka.http.session.old

trait SessionCache[T]
