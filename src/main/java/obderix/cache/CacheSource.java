/*
 * Something that can be fetched as a suspending call, taking a continuation, and that is
 * identified by a string key.
 */
package obderix.cache;

public interface CacheSource {
  Object fetch(kotlin.coroutines.Continuation continuation);

  String getKey();
}
