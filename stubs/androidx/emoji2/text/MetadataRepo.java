// Stand-in for emoji2's MetadataRepo (not served): the emoji typeface and its metadata.
package androidx.emoji2.text;

import android.graphics.Typeface;

public final class MetadataRepo {
    public final Typeface typeface;
    public final Object metadata;

    public MetadataRepo(Typeface typeface, Object metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
