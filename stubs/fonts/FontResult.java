// Stand-in for androidx.core's fetched font (not served), under the name that the tree gives it:
// the fetch's result code and the font file's content URI.
package fonts;

import android.net.Uri;

public final class FontResult {
    public int resultCode;
    public Uri uri;
}
