// Stand-in for androidx.activity's photo picker request values (not served), under the name that
// the tree gives it: the media type that picks images only.
package media;

public final class ImageMediaType {
    public static final ImageMediaType INSTANCE = new ImageMediaType();

    private ImageMediaType() {}
}
