/*
 * Empty marshaller trait that only mixes in Akka HTTP's generic marshallers.
 */
package veltelix.akka.http.marshalling

trait DefaultMarshallers extends akka.http.scaladsl.marshalling.GenericMarshallers {
}
