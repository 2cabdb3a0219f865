package app.crash;

import android.view.MotionEvent;

import io.flutter.plugin.platform.o_2;

import embedding.MotionEventKey;

import channels.PointerTouch;

public final class PointerEventConverter extends o_2 {
    @Override // io.flutter.plugin.platform.o_2
    public final MotionEvent k(float density, PointerTouch touch, boolean convertDirectly) {
        if (convertDirectly) {
            MotionEvent event = super.k(density, touch, true);
            return event;
        }
        MotionEvent tracked = io.sentry.internal.debugmeta.c_2.M().P(new MotionEventKey(touch.motionEventId));
        if (tracked == null) {
            MotionEvent event = super.k(density, touch, true);
            return event;
        }
        // Rebuild the touch with the state of the original tracked event.
        try {
            // Position, timing, action and pointer data come from the touch. Meta, button,
            // precision, device, edge, source and flags come from the tracked event.
            int viewId = touch.viewId;
            Number downTime = touch.downTime;
            Number eventTime = touch.eventTime;
            int action = touch.action;
            int pointerCount = touch.pointerCount;
            Object pointerProperties = touch.pointerProperties;
            Object pointerCoords = touch.pointerCoords;
            int metaState = tracked.getMetaState();
            int buttonState = tracked.getButtonState();
            float xPrecision = tracked.getXPrecision();
            float yPrecision = tracked.getYPrecision();
            int deviceId = tracked.getDeviceId();
            int edgeFlags = tracked.getEdgeFlags();
            int source = tracked.getSource();
            int flags = tracked.getFlags();
            PointerTouch merged = new PointerTouch(viewId, downTime, eventTime, action, pointerCount, pointerProperties, pointerCoords, metaState, buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags, touch.motionEventId);
            MotionEvent event = super.k(density, merged, true);
            return event;
        } finally {
            // The looked-up event is recycled on every path, even when conversion throws, so it
            // must not be kept.
            tracked.recycle();
        }
    }
}
