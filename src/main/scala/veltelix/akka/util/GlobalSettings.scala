package veltelix.akka.util

import akka.util.Timeout

/**
 * Settings shared by the directives; whoever makes it gives the ask timeout.
 */
class GlobalSettings(implicit val akkaAskTimeout: Timeout)
