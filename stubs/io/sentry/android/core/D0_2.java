// Stand-in for a sentry-android-core class (not served), under the name that the tree gives it:
// the holder of a node pool (h).
package io.sentry.android.core;

import androidx.core.view.e_2;

public final class D0_2 {
    public e_2 h;
}
