package obderix.cache;

/**
 * A keyed source whose content is fetched as a suspending call.
 */
public interface CacheSource {
  Object fetch(x3.d_2 continuation);

  String getKey();
}
