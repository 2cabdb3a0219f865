package f2;

/** The URL that obderix.cache.UrlBytesReader downloads. */
public final class a {
    public String c;
}
