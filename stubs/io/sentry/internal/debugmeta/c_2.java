// Stand-in for Flutter's embedding (not served), under the name that the tree gives it: the
// tracker of MotionEvents by id; pop (P) hands one out once.
package io.sentry.internal.debugmeta;

import android.view.MotionEvent;

import embedding.MotionEventKey;

import java.util.HashMap;

public final class c_2 {
    private static c_2 instance;
    private final HashMap<Long, MotionEvent> events = new HashMap<>();

    public static synchronized c_2 M() {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    public synchronized MotionEvent P(MotionEventKey key) {
        return events.remove(key.id);
    }
}
