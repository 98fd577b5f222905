package veltelix.akka.http.authentication

import akka.actor.ActorSystem
import com.typesafe.config.{Config, ConfigFactory}
import veltelix.akka.http.session.SessionConfig
import veltelix.akka.http.Consts
import veltelix.config.typesafe._

case class AuthConfig(
  realm:   Option[String],
  session: SessionConfig
)

object AuthConfig {
  def fromConfig(config: Config): AuthConfig = {
    // auth-specific keys live under the auth config path; session settings are read from the root config
    val scopedConfig = config.getConfig(Consts.httpServerAuthConfigPath, ConfigFactory.empty())
    AuthConfig(
      realm   = Option(scopedConfig getString ("realm", null)),
      session = SessionConfig.fromConfig(config)
    )
  }

  def from(system: ActorSystem): AuthConfig =
    fromConfig(system.settings.config)
}
