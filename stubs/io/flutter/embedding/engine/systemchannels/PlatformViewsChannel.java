// Stand-in for Flutter's embedding (not served): a touch on a platform view as Dart sends it.
// Pointer properties are lists [id, toolType]; pointer coords are lists [orientation, pressure,
// size, toolMajor, toolMinor, touchMajor, touchMinor, x, y].
package io.flutter.embedding.engine.systemchannels;

public final class PlatformViewsChannel {
    /**
     * Flutter's channel is built on a DartExecutor and handles platform view calls; this one
     * cannot be built and only holds the touch type.
     */
    private PlatformViewsChannel() {}

    public static final class PlatformViewTouch {
        public final int viewId;
        public final Number downTime;
        public final Number eventTime;
        public final int action;
        public final int pointerCount;
        public final Object rawPointerPropertiesList;
        public final Object rawPointerCoords;
        public final int metaState;
        public final int buttonState;
        public final float xPrecision;
        public final float yPrecision;
        public final int deviceId;
        public final int edgeFlags;
        public final int source;
        public final int flags;
        public final long motionEventId;

        public PlatformViewTouch(int viewId, Number downTime, Number eventTime, int action, int pointerCount,
                Object rawPointerPropertiesList, Object rawPointerCoords, int metaState, int buttonState,
                float xPrecision, float yPrecision, int deviceId, int edgeFlags, int source, int flags,
                long motionEventId) {
            this.viewId = viewId;
            this.downTime = downTime;
            this.eventTime = eventTime;
            this.action = action;
            this.pointerCount = pointerCount;
            this.rawPointerPropertiesList = rawPointerPropertiesList;
            this.rawPointerCoords = rawPointerCoords;
            this.metaState = metaState;
            this.buttonState = buttonState;
            this.xPrecision = xPrecision;
            this.yPrecision = yPrecision;
            this.deviceId = deviceId;
            this.edgeFlags = edgeFlags;
            this.source = source;
            this.flags = flags;
            this.motionEventId = motionEventId;
        }
    }
}
