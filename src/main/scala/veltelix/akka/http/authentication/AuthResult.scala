/*
 * Authentication outcome; successed needs a user and a null failure.
 */
package veltelix.akka.http.authentication

case class AuthFailure(causeText: String, error: Throwable)

case class AuthResult[U](user: Option[U], host: String, failure: AuthFailure = null) {
  def successed: Boolean = this.user.nonEmpty && this.failure == null
}
