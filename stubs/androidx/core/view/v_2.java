// Stand-in for androidx.core's OnApplyWindowInsetsListener (not served), under the name that the
// tree gives it.
package androidx.core.view;

import android.view.View;

public interface v_2 {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
