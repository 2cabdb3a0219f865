/*
 * Converts platform-view touches to MotionEvents, preferring the event that MotionEventTracker
 * kept under the touch's id. When such an event exists, its meta and button state, precision,
 * device, edge flags, source and flags replace the touch's values. Ids, times, action and pointer
 * data stay as sent, and the merged touch is then converted directly by the parent class.
 */
package app.crash;

import android.view.MotionEvent;

import io.flutter.plugin.platform.PlatformViewsController;

import io.flutter.embedding.android.MotionEventTracker;

import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel.PlatformViewTouch;

public final class PointerEventConverter extends PlatformViewsController {
    @Override // io.flutter.plugin.platform.PlatformViewsController
    public final MotionEvent toMotionEvent(float density, PlatformViewTouch touch, boolean convertDirectly) {
        // The caller asked for direct conversion, so the tracker is not consulted.
        if (convertDirectly) {
            return super.toMotionEvent(density, touch, true);
        }
        // pop takes the event out of the tracker, so a second conversion of the same id falls back
        // to direct conversion.
        MotionEvent tracked = MotionEventTracker.getInstance().pop(MotionEventTracker.MotionEventId.from(touch.motionEventId));
        // With no tracked event the touch is converted from its own fields.
        if (tracked == null) {
            return super.toMotionEvent(density, touch, true);
        }
        // Rebuild the touch with the state of the original tracked event.
        try {
            int viewId = touch.viewId;
            Number downTime = touch.downTime;
            Number eventTime = touch.eventTime;
            int action = touch.action;
            int pointerCount = touch.pointerCount;
            Object pointerProperties = touch.rawPointerPropertiesList;
            Object pointerCoords = touch.rawPointerCoords;
            int metaState = tracked.getMetaState();
            int buttonState = tracked.getButtonState();
            float xPrecision = tracked.getXPrecision();
            float yPrecision = tracked.getYPrecision();
            int deviceId = tracked.getDeviceId();
            int edgeFlags = tracked.getEdgeFlags();
            int source = tracked.getSource();
            int flags = tracked.getFlags();
            PlatformViewTouch merged = new PlatformViewTouch(viewId, downTime, eventTime, action, pointerCount, pointerProperties, pointerCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags, touch.motionEventId);
            return super.toMotionEvent(density, merged, true);
        } finally {
            // The popped event is recycled even if conversion throws; only values copied out of it
            // are used.
            tracked.recycle();
        }
    }
}
