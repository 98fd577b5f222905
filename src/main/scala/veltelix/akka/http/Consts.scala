/*
 * Holds the config paths for the HTTP server, each nested under the one before it.
 */
package veltelix.akka.http

object Consts {
  lazy val httpServerConfigPath : String = "app.http-server"
  lazy val httpServerAuthConfigPath : String = s"$httpServerConfigPath.auth"
  lazy val httpServerSessionConfigPath : String = s"$httpServerAuthConfigPath.session"
}
