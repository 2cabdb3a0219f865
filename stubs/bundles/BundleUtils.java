// Stand-in for androidx.core's BundleCompat (not served): the Custom Tabs menu items of an
// intent's extras.
package bundles;

import android.os.Bundle;

import java.util.ArrayList;

public final class BundleUtils {
    private BundleUtils() {}

    public static ArrayList<Bundle> getMenuItems(Bundle extras) {
        // This typed call needs SDK 33; BundleCompat has a fallback.
        return extras.getParcelableArrayList("android.support.customtabs.extra.MENU_ITEMS", Bundle.class);
    }
}
