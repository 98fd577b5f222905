/*
 * Serves HTTP as part of an AkkaServer lifecycle: starting binds a listener and sends every
 * request to the router, and stopping unbinds it. Settings come from the app.http-server config
 * section. The binding from a successful start is kept in a mutable field that stopping reads, so
 * stopping before a successful start simply completes. Subclasses supply router and may override
 * the post-start and post-stop hooks, whose futures decide when start or stop completes.
 */
package veltelix.akka.http

import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.settings.ServerSettings
import akka.http.scaladsl.Http
import akka.stream.ActorMaterializer
import akka.stream.Materializer
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import veltelix.akka.actor.ActorCreationSupport
import veltelix.akka.AkkaServer
import veltelix.config.typesafe.ConfigImprovements

import scala.concurrent.Future
import scala.concurrent.Promise
import scala.util.Failure
import scala.util.Success

trait HttpServer extends AkkaServer with SSLSupport with ActorCreationSupport {
  implicit lazy val materializer: Materializer = ActorMaterializer()(system)

  /**
   * getConfig throws if the section is missing; keys absent from it fall back to the root of
   * reference.conf, not to its app.http-server section.
   */
  lazy val serverConfig: Config = system.settings.config.getConfig(Consts.httpServerConfigPath).withFallback(ConfigFactory.load("reference.conf"))

  lazy val sslConfig: Config = serverConfig.getConfig("ssl")

  lazy val serverSettings: ServerSettings = ServerSettings(system)
  /**
   * Stays null until a bind succeeds; it is set from the bind callback.
   */
  private var serverBinding: Http.ServerBinding = _
  /**
   * Without a setting this is the processor count, e.g. 8 on an eight-core machine.
   */
  lazy protected val parallelism: Int = serverConfig.getAutoInt("parallelism", Runtime.getRuntime.availableProcessors())

  protected def router: RouterService

  protected def requestHandler(request: HttpRequest): Future[HttpResponse] = router.handle(request)

  protected def bind(interface: String, port: Int): Future[Http.ServerBinding] = {
    // The handler goes through this.requestHandler, so overrides of it take effect.
    Http(system).bindAndHandleAsync(
      handler = (request: HttpRequest) => this.requestHandler(request),
      interface = interface,
      port = port,
      connectionContext = connectionContext,
      settings = serverSettings,
      parallelism = parallelism,
      log = system.log
    )
  }

  override protected def starting(): Future[Unit] = {
    val p = Promise[Unit]()
    log.info("HttpServer starting...")
    // When the keys are absent, the server binds to every interface on port 8080.
    val host = serverConfig.getString("interface", "0.0.0.0")
    val port = serverConfig.getInt("port", 8080)

    this.bind(host, port).onComplete {
      case Success(_serverBinding) =>
        serverBinding = _serverBinding
        log.info(s"HttpServer listening ${serverBinding.localAddress}.")
        log.info("HttpServer started successfully.")
        // Start completes only when the hook's future does; a failing hook fails start while the
        // port stays bound.
        p.completeWith(postHttpServerStart())
      case Failure(ex) =>
        log.error(ex, s"HttpServer binding to $host:$port failed.")
        p.failure(ex)
    }
    p.future
  }

  protected def postHttpServerStart(): Future[Unit] = Future.successful(())

  override protected def stopping(): Future[Unit] = {
    val p = Promise[Unit]()
    // Null here means no bind ever succeeded, so there is nothing to unbind.
    if (serverBinding != null) {
      log.info("HttpServer stopping...")
      serverBinding.unbind().onComplete {
        case Success(_) =>
          log.info(s"HttpServer unbind from ${serverBinding.localAddress}.")
          log.info("HttpServer stopped successfully.")
          p.completeWith(postHttpServerStop())
        case Failure(ex) =>
          log.error(ex, s"HttpServer unbinding from ${serverBinding.localAddress} failed.")
          p.failure(ex)
      }
    } else p.success(())
    p.future
  }

  protected def postHttpServerStop(): Future[Unit] = Future.successful(())
}
