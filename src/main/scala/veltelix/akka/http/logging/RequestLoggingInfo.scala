/*
 * Holds a routing request context and its HTTP response as one immutable value.
 */
package veltelix.akka.http.logging

import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.server.RequestContext

case class RequestLoggingInfo(ctx: RequestContext, response: HttpResponse)
