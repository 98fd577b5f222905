package veltelix.akka.http.authentication

import akka.http.scaladsl.model.headers._
import akka.http.scaladsl.server.directives.Credentials

class UserPasswordCredentials(override val identifier: String, val receivedSecret: String) extends Credentials.Provided(identifier) {

  /**
   * secret is the stored value. Only the received password is hashed, so the stored value must
   * already use the same hasher.
   */
  override def verify(secret: String, hasher: String => String): Boolean =
    if (secret == hasher(receivedSecret)) true
    else false
}

object UserPasswordCredentials extends Serializable {

  /**
    * Creates UserPasswordCredentials from an optional [[HttpCredentials]]
    *
    * @param cred - Credential result from an HTTP Authorization header
    * @return the credentials, or Credentials.Missing when none were sent
    */
  def apply(cred: Option[HttpCredentials]): Credentials = cred match {
    case Some(BasicHttpCredentials(username, password)) => new UserPasswordCredentials(username, password)
    // Non-Basic schemes throw rather than return Missing, so a caller sees an exception.
    case Some(x: GenericHttpCredentials) => throw new UnsupportedOperationException("Cannot verify generic HTTP credentials.")
    case Some(x: HttpCredentials) => throw new UnsupportedOperationException(s"Cannot verify $x.")
    case None => Credentials.Missing
  }

  /**
   * Needed because this is not a case class. It lets the authenticator match on it.
   */
  def unapply(u: UserPasswordCredentials): Option[(String, String)] =
    Some((u.identifier, u.receivedSecret))

}
