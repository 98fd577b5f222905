package veltelix.time

import scala.concurrent.duration._

case class ElapsedTime(duration: FiniteDuration)

object ElapsedTime {
  /**
   * Gives the time elapsed since the calculator was made.
   */
  type Calculator = () => ElapsedTime
}

object DefaultElapsedTimeCalculator {
  def apply(): ElapsedTime.Calculator = {
    val start = System.nanoTime()
    () => ElapsedTime((System.nanoTime() - start).nanos)
  }
}
