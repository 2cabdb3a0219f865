// Stand-in for Flutter's embedding (not served): the tracker of MotionEvents by id; pop hands one
// out once.
package io.flutter.embedding.android;

import android.view.MotionEvent;

import java.util.HashMap;

public final class MotionEventTracker {
    private static MotionEventTracker instance;
    /**
     * Nothing fills this map here, unlike Flutter's track, so pop always gives null.
     */
    private final HashMap<Long, MotionEvent> events = new HashMap<>();

    public static synchronized MotionEventTracker getInstance() {
        if (instance == null) {
            instance = new MotionEventTracker();
        }
        return instance;
    }

    public synchronized MotionEvent pop(MotionEventId eventId) {
        return events.remove(eventId.getId());
    }

    /** The id of a tracked MotionEvent. */
    public static final class MotionEventId {
        private final long id;

        private MotionEventId(long id) {
            this.id = id;
        }

        public static MotionEventId from(long id) {
            return new MotionEventId(id);
        }

        public long getId() {
            return id;
        }
    }
}
