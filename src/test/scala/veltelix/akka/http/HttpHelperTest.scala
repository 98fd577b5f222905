/*
 * Tests the helpers that read the client's address and header values, and a BigDecimal query
 * parameter read through DefaultUnmarshallers in a router.
 */
package veltelix.akka.http

import java.net.InetAddress

import akka.actor.ActorSystem
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers._
import akka.http.scaladsl.server.Route
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import veltelix.akka.http.HttpHelper._
import veltelix.akka.http.TestSupport._
import veltelix.akka.http.unmarshalling.DefaultUnmarshallers

class HttpHelperTest {

  @Test def clientHostComesFromTheFirstHeaderCarryingAnAddress(): Unit = {
    def address(ip: String) = RemoteAddress(InetAddress.getByName(ip))
    val headers = List(RawHeader("X-Other", "1"), `X-Real-Ip`(address("127.0.0.2")),
      `Remote-Address`(address("127.0.0.3")), `X-Forwarded-For`(address("127.0.0.4")))
    // X-Other carries no address and is skipped. In this order X-Real-Ip comes first, reversed
    // X-Forwarded-For does, and with no address header the result is UNKNOWN_HOST.
    assertEquals("127.0.0.2", getClientHost(headers))
    assertEquals("127.0.0.4", getClientHost(headers.reverse))
    assertEquals(UNKNOWN_HOST, getClientHost(headers.take(1)))
    // An unknown Remote-Address counts as no address, so the given fallback is returned.
    assertEquals("fallback", getClientHost(List(`Remote-Address`(RemoteAddress.Unknown)), "fallback"))
    // The header name matches regardless of case, and a missing header gives null.
    assertEquals("1", getHeaderValue(headers, "x-OTHER"))
    assertNull(getHeaderValue(headers, "X-Missing"))
  }

  @Test def bigDecimalParameterIsReadOrRejected(): Unit = {
    implicit val system: ActorSystem = newSystem()
    try {
      val router = new RouterServiceImpl with DefaultUnmarshallers {
        def route: Route = parameter("amount".as[BigDecimal]) { amount => complete((amount * 2).toString) }
      }
      def get(amount: String) = await(router.handle(HttpRequest(uri = s"/?amount=$amount")))
      // 12.50 doubled keeps two decimals and gives 25.00.
      assertEquals("25.00", bodyOf(get("12.50")))
      val malformed = get("abc")
      assertEquals(StatusCodes.BadRequest, malformed.status)
      assertTrue(bodyOf(malformed).contains("'abc' is not a valid BigDecimal value"))
      // An empty value ends as 404 rather than the 400 given for malformed text.
      assertEquals(StatusCodes.NotFound, get("").status)
    } finally await(system.terminate())
  }
}
