/*
 * Adds a String-to-BigDecimal unmarshaller to Akka HTTP's predefined unmarshallers and maps parse
 * failures to Akka's usual errors.
 */
package veltelix.akka.http.unmarshalling

import akka.http.scaladsl.unmarshalling._

trait DefaultUnmarshallers extends GenericUnmarshallers with PredefinedFromEntityUnmarshallers with PredefinedFromStringUnmarshallers {

  implicit val BigDecimalFromStringUnmarshaller: Unmarshaller[String, BigDecimal] = numberUnmarshaller(BigDecimal(_), "BigDecimal")

  /**
   * Wraps a parser so that only NumberFormatException is translated; any other exception
   * propagates unchanged.
   */
  private def numberUnmarshaller[T](f: String ⇒ T, target: String): Unmarshaller[String, T] =
    Unmarshaller.strict[String, T] { string ⇒
      try f(string)
      catch numberFormatError(string, target)
    }

  /**
   * An empty string becomes NoContentException; any other unparsable value, such as "1x", becomes
   * an IllegalArgumentException naming the value and the target type.
   */
  private def numberFormatError(value: String, target: String): PartialFunction[Throwable, Nothing] = { case e: NumberFormatException ⇒
    if (value.isEmpty) throw Unmarshaller.NoContentException
    else throw new IllegalArgumentException(s"'$value' is not a valid $target value", e)
  }

}
