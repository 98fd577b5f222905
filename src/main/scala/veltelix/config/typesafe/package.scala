/*
 * Adds defaulted getters to Typesafe Config through an implicit value class. Each getter checks
 * hasPath and returns the given default instead of letting the library throw for a missing path.
 */
package veltelix.config

import com.typesafe.config.Config

import scala.collection.JavaConverters._
import scala.collection.immutable.Seq

package object typesafe {

  /**
   * Getters that return the given default when the path is absent.
   */
  implicit class ConfigImprovements(val config: Config) extends AnyVal {
    /**
     * get is called only when the path exists, so a present value of the wrong type still throws
     * from the underlying getter.
     */
    private def orElse[T](path: String, default: T)(get: String => T): T =
      if (config.hasPath(path)) get(path) else default

    def getString(path: String, default: String): String = orElse(path, default)(config.getString)

    def getInt(path: String, default: Int): Int = orElse(path, default)(config.getInt)

    def getLong(path: String, default: Long): Long = orElse(path, default)(config.getLong)

    def getBoolean(path: String, default: Boolean): Boolean = orElse(path, default)(config.getBoolean)

    def getConfig(path: String, default: Config): Config = orElse(path, default)(config.getConfig)

    def getStringSeq(path: String, default: Seq[String]): Seq[String] =
      orElse(path, default)(config.getStringList(_).asScala.toList)

    /**
     * The default is also taken when the value is "auto".
     */
    def getAutoInt(path: String, default: Int): Int =
      // A missing path and the text "auto" both give the default. Any other value goes to getInt,
      // so "8" gives 8 while "many" throws.
      if (getString(path, "auto") == "auto") default else config.getInt(path)
  }
}
