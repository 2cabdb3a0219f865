// Stand-in for an androidx helper (not served), under the name that the tree gives it: the SDK
// extension version of Android 11 (R), which tells whether the system photo picker is there.
package androidx.core.view;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class s0_2 {
    private s0_2() {}

    public static int D() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
