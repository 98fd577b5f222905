package veltelix.akka.http.marshalling

import akka.http.scaladsl.marshalling._
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.MediaTypes._
import veltelix.http._

/**
  * Provides a RequestParams marshaller that renders the parameters as a query string, by default with the
  * text/plain media type.
  */
trait DefaultToEntityMarshallers extends PredefinedToEntityMarshallers {

  implicit val RequestParamsMarshaller: ToEntityMarshaller[RequestParams] = requestParamsMarshaller(`text/plain`)

  def requestParamsMarshaller(mediaType: MediaType.WithOpenCharset): ToEntityMarshaller[RequestParams] =
    // The charset is left open, so the one agreed with the client is used in the Content-Type.
    Marshaller.withOpenCharset(mediaType) {(params, cs) =>
      HttpEntity(ContentType(mediaType, cs), HttpHelper.toQueryString(params))
    }
}

/**
 * Lets callers import the implicit marshaller without mixing in the trait.
 */
object DefaultToEntityMarshallers extends DefaultToEntityMarshallers
