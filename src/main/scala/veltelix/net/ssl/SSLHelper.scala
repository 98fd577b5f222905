/*
 * Treats a URL as secure only when its protocol is https, ignoring case.
 */
package veltelix.net.ssl

import java.net.URL

object SSLHelper {
  def isSecure(url: URL): Boolean = "https".equalsIgnoreCase(url.getProtocol)
}
