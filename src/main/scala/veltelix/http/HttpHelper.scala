package veltelix.http

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

object HttpHelper {
  /**
   * Renders the params as a URL-encoded query string, e.g. "a=1&b=x%20y".
   */
  def toQueryString(params: RequestParams): String =
    params.map { case (name, value) => s"${encode(name)}=${encode(value)}" }.mkString("&")

  private def encode(s: String): String = URLEncoder.encode(s, UTF_8.name).replace("+", "%20")
}
