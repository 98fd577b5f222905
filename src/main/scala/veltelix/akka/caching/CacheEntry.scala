package veltelix.akka.caching

/**
 * A message for a CacheManager, routed by its key.
 */
trait CacheEntry[K] {
  def key: K
}

case class RouterEnvelope[K, M](key: K, msg: M)
