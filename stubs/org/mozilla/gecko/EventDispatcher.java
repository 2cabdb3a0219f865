// Stand-in for GeckoView (not served): the engine's event dispatcher, only its query error.
package org.mozilla.gecko;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    /** A failed query; data carries the error that the engine sent. */
    public static final class QueryException extends Exception {
        public final Object data;

        public QueryException(Object data) {
            super(String.valueOf(data));
            this.data = data;
        }
    }
}
