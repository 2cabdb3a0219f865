/*
 * Class initialization creates and discards one Handler on the main looper.
 */
package app.crash;

import android.os.Handler;
import android.os.Looper;

public abstract class MainLooperHolder {
    public static final int DEFAULT_FLAGS = 0;

    static {
        new Handler(Looper.getMainLooper());
    }
}
