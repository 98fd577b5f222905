/*
 * Builds session settings from Typesafe config by reading the scoped session section, with a
 * fallback default given for it and for each key, and returns a lifetime plus cookie settings.
 */
package veltelix.akka.http.session

import java.util.concurrent.TimeUnit

import com.typesafe.config.{Config, ConfigFactory}
import veltelix.akka.http.Consts
import veltelix.config.typesafe._

import scala.concurrent.duration.FiniteDuration

/**
  * Defines the configuration structure for the Session extension.
  */
case class SessionConfig(lifetime: FiniteDuration, cookieConfig: CookieConfig)

case class CookieConfig(name: String, domain: Option[String], path: Option[String], secure: Boolean, httpOnly: Boolean)

object SessionConfig {

  /**
   * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
   */
  lazy val DEFAULT_LIFETIME: Long = 15L * 60L * 1000L

  def fromConfig(config: Config): SessionConfig = {
    // An empty config is passed as this section's fallback.
    val scopedConfig = config getConfig(Consts.httpServerSessionConfigPath, ConfigFactory.empty())

    // Lifetime is read as milliseconds, and Option turns the null cookie.domain fallback into
    // None.
    SessionConfig(
      lifetime = FiniteDuration(scopedConfig.getLong("lifetime", DEFAULT_LIFETIME), TimeUnit.MILLISECONDS),
      cookieConfig = CookieConfig(
        name = scopedConfig getString("cookie.name", "sessionId"),
        domain = Option(scopedConfig getString("cookie.domain", null)),
        path = Option(scopedConfig getString("cookie.path", "/")),
        secure = scopedConfig getBoolean("cookie.secure", true),
        httpOnly = scopedConfig getBoolean("cookie.httpOnly", true)
      )
    )

  }
}
