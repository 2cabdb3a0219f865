// Stand-in for androidx.activity's photo picker request values (not served), under the name that
// the tree gives it: the media type that the picker starts with.
package media;

public final class DefaultMediaType {
    public static final DefaultMediaType INSTANCE = new DefaultMediaType();

    private DefaultMediaType() {}
}
