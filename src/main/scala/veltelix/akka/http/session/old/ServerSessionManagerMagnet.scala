/*
 * Bundles any input value with an implicitly found ServerSessionManager into one magnet value, so
 * one parameter can carry both.
 */
package veltelix.akka.http.session.old

import scala.language.implicitConversions

trait ServerSessionManagerMagnet[T, In] {
  implicit def manager: ServerSessionManager[T]

  def input: In
}

object ServerSessionManagerMagnet {

  /**
   * Applies wherever an In is passed in place of a magnet, provided a ServerSessionManager[T] is
   * in implicit scope.
   */
  implicit def forServerManager[T, In](_input: In)(implicit _manager: ServerSessionManager[T]): ServerSessionManagerMagnet[T, In] =
    new ServerSessionManagerMagnet[T, In] {
      val manager: ServerSessionManager[T] = _manager
      val input = _input
    }

}
