package veltelix.akka.actor

/**
 * The reply of an operation that failed; ctxData is the caller's data from the request.
 */
case class OpFailure(cause: Throwable, causeText: String, ctxData: Any)
