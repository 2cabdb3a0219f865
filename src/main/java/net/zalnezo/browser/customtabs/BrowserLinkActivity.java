/*
 * Forwards its launching intent. Intents that carry a Custom Tabs session extra go to
 * CustomTabActivity and all others go to MainActivity; the activity then finishes itself.
 */
package net.zalnezo.browser.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.zalnezo.browser.MainActivity;

public final class BrowserLinkActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Class target = getIntent().hasExtra("android.support.customtabs.extra.SESSION")
                ? CustomTabActivity.class
                : MainActivity.class;
        // The copy keeps the incoming intent's action, data and extras; only the target class
        // changes.
        Intent i = new Intent(getIntent()).setClass(this, target);
        if (getCallingActivity() != null) {
            // When started for a result, the target answers the original caller.
            i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        startActivity(i);
        finish();
    }

}
