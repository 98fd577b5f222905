package veltelix.akka.actor

import akka.actor.{Actor, Props}

import scala.reflect.ClassTag

abstract class PropsProvider[T <: Actor](implicit classTag: ClassTag[T]) {
  /**
   * Props of T made with the constructor that takes these args.
   */
  def props(args: Any*): Props = Props(classTag.runtimeClass, args: _*)
}
