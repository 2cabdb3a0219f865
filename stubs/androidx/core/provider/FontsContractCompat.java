// Stand-in for androidx.core's FontsContractCompat (not served): only a fetched font's info, the
// fetch's result code and the font file's content URI.
package androidx.core.provider;

import android.net.Uri;

public final class FontsContractCompat {
    private FontsContractCompat() {}

    public static final class FontInfo {
        public int resultCode;
        public Uri uri;
    }
}
