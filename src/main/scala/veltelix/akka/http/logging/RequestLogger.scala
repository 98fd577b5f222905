/*
 * Declares a single logging hook that receives the request context, the produced response and the
 * elapsed time, and returns nothing.
 */
package veltelix.akka.http.logging

import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.server.RequestContext
import veltelix.time.ElapsedTime

trait RequestLogger {

  def log(ctx: RequestContext, response: HttpResponse, elapsedTime: ElapsedTime): Unit

}
