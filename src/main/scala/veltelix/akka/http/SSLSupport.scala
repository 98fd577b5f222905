/*
 * Builds TLS settings for Akka HTTP from the Config that an implementer returns from sslConfig.
 * httpsContext returns a context only when the enabled key is true, combining sslContext with
 * optional protocol, cipher-suite and client-auth settings, and connectionContext falls back to no
 * encryption otherwise. Every call rereads the config and reloads the keystore.
 */
package veltelix.akka.http

import java.security.{KeyStore, SecureRandom}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import akka.http.scaladsl.{ConnectionContext, HttpsConnectionContext}
import akka.stream.TLSClientAuth
import com.typesafe.config.Config
import veltelix.config.typesafe._

trait SSLSupport {
  def sslConfig: Config

  def sslContext: SSLContext = {
    val conf = sslConfig
    val keyStoreType = conf.getString("keyStoreType", "jks")
    val sslProtocol = conf.getString("protocol", "TLS")
    val keyStorePath = conf.getString("keyStorePath")
    val keyStorePassword = conf.getString("keyStorePassword")
    val keyStore = KeyStore.getInstance(keyStoreType)
    // The keystore path is looked up as a classpath resource, and one password unlocks both the
    // store and the keys in it.
    keyStore.load(getClass.getResourceAsStream(keyStorePath), keyStorePassword.toCharArray)
    val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagerFactory.init(keyStore, keyStorePassword.toCharArray)
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // Peers are trusted against the certificates in the same keystore that holds the server keys.
    trustManagerFactory.init(keyStore)
    val context = SSLContext.getInstance(sslProtocol)
    context.init(keyManagerFactory.getKeyManagers, trustManagerFactory.getTrustManagers, new SecureRandom)
    context
  }

  def connectionContext: ConnectionContext = httpsContext.getOrElse(ConnectionContext.noEncryption())

  def httpsContext: Option[HttpsConnectionContext] = {
    val conf = sslConfig
    if (conf.getBoolean("enabled", false)) {
      val p = conf.getStringSeq("enabledProtocols", Nil)
      // An empty or missing list becomes None, so Akka keeps its default protocols.
      val enabledProtocols: Option[scala.collection.immutable.Seq[String]] = if (p.nonEmpty) Some(p) else None

      val cs = conf.getStringSeq("enabledCipherSuites", Nil)
      val enabledCipherSuites: Option[scala.collection.immutable.Seq[String]] = if (cs.nonEmpty) Some(cs) else None

      // Matching ignores case, and any other value, such as "optional", gives TLSClientAuth.None.
      val clientAuth: Option[TLSClientAuth] = Option(conf.getString("clientAuth", "none").toLowerCase match {
        case "want" => TLSClientAuth.Want
        case "need" => TLSClientAuth.Need
        case _ => TLSClientAuth.None
      })
      val sslParameters = None
      Some(ConnectionContext.https(sslContext, enabledCipherSuites, enabledProtocols, clientAuth, sslParameters))
    } else None
  }
}
