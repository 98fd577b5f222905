/*
 * Tests the server's TLS setup from the app.http-server.ssl config. A server loading the PKCS12
 * test keystore answers a client that trusts that same keystore. With clientAuth set to need, the
 * request fails because the client presents no certificate.
 */
package veltelix.akka.http

import java.security.KeyStore
import javax.net.ssl.{SSLContext, TrustManagerFactory}

import akka.actor.ActorSystem
import akka.http.scaladsl.model._
import akka.http.scaladsl.{ConnectionContext, Http, HttpsConnectionContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import veltelix.akka.http.TestSupport._

class SSLSupportTest {

  /**
   * A client that trusts the test keystore and presents no certificate of its own.
   */
  def trustingClient: HttpsConnectionContext = {
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(getClass.getResourceAsStream("/test-keystore.p12"), "changeit".toCharArray)
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    trustManagerFactory.init(keyStore)
    val context = SSLContext.getInstance("TLS")
    // A null SecureRandom lets the platform pick its default source.
    context.init(null, trustManagerFactory.getTrustManagers, null)
    ConnectionContext.https(context)
  }

  def getOverTls(clientAuth: String): HttpResponse = {
    implicit val system: ActorSystem = newSystem(
      s"""app.http-server.ssl { enabled = true, keyStorePath = "/test-keystore.p12", keyStorePassword = changeit,
         |  keyStoreType = PKCS12, enabledProtocols = [TLSv1.2], clientAuth = $clientAuth }""".stripMargin)
    try {
      val server = new TestServer(system, new RouterServiceImpl { def route = complete("secure") })
      await(server.start())
      // The request runs on the test's own system, whose termination in finally also takes the
      // server down.
      val response = await(Http().singleRequest(HttpRequest(uri = s"https://127.0.0.1:${server.port}/"), trustingClient))
      assertEquals("secure", bodyOf(response))
      response
    } finally await(system.terminate())
  }

  @Test def servesOverTlsWithTheKeystoreKey(): Unit =
    assertEquals(StatusCodes.OK, getOverTls("none").status)

  @Test def clientAuthNeedRefusesAClientWithoutCertificate(): Unit =
    // The refused handshake surfaces as an exception from the request, so getOverTls never
    // returns.
    assertThrows(classOf[Exception], () => getOverTls("need"))
}
