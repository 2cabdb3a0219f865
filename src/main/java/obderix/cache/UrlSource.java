/*
 * A mutable holder of one URL string, which is null until a caller sets it.
 */
package obderix.cache;

/** The URL that UrlBytesReader downloads. */
public final class UrlSource {
    public String url;
}
