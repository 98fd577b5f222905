/*
 * Marks a session storage as in-memory, adding no members to ServerSessionStorage.
 */
package veltelix.akka.http.session.old

trait InMemoryServerSessionStorage[T] extends ServerSessionStorage[T]
