/*
 * Decides whether the engine is destroyed with the activity: the intent extra wins, else true only
 * when no engine key is set.
 */
package app.crash;

import embedding.HostActivity;

public abstract class EngineHostActivity extends HostActivity {
    public final boolean shouldDestroyEngineWithActivity() {
        return getIntent().getBooleanExtra("destroy_engine_with_activity", getEngineKey() == null);
    }
}
