// Stand-in for Flutter's embedding (not served): the platform views controller's conversion of a
// touch from Dart into a MotionEvent, positions scaled by the density, and the end of a frame.
package io.flutter.plugin.platform;

import android.view.MotionEvent;

import io.flutter.embedding.engine.systemchannels.PlatformViewsChannel.PlatformViewTouch;

import java.util.List;

public class PlatformViewsController {
    /**
     * Always builds a new event from the lists and ignores usingVirtualDisplay and motionEventId;
     * Flutter's controller may reuse the tracked original MotionEvent when not using a virtual
     * display.
     */
    public MotionEvent toMotionEvent(float density, PlatformViewTouch touch, boolean usingVirtualDisplay) {
        List<?> propertiesList = (List<?>) touch.rawPointerPropertiesList;
        List<?> coordsList = (List<?>) touch.rawPointerCoords;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[touch.pointerCount];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[touch.pointerCount];
        for (int i = 0; i < touch.pointerCount; i++) {
            List<?> p = (List<?>) propertiesList.get(i);
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ((Number) p.get(0)).intValue();
            properties[i].toolType = ((Number) p.get(1)).intValue();
            List<?> c = (List<?>) coordsList.get(i);
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].orientation = ((Number) c.get(0)).floatValue();
            coords[i].pressure = ((Number) c.get(1)).floatValue();
            coords[i].size = ((Number) c.get(2)).floatValue();
            coords[i].toolMajor = ((Number) c.get(3)).floatValue() * density;
            coords[i].toolMinor = ((Number) c.get(4)).floatValue() * density;
            coords[i].touchMajor = ((Number) c.get(5)).floatValue() * density;
            coords[i].touchMinor = ((Number) c.get(6)).floatValue() * density;
            coords[i].x = ((Number) c.get(7)).floatValue() * density;
            coords[i].y = ((Number) c.get(8)).floatValue() * density;
        }
        return MotionEvent.obtain(touch.downTime.longValue(), touch.eventTime.longValue(), touch.action,
                touch.pointerCount, properties, coords, touch.metaState, touch.buttonState,
                touch.xPrecision, touch.yPrecision, touch.deviceId, touch.edgeFlags, touch.source,
                touch.flags);
    }

    /** Ends a frame. No overlay layers are kept here, so there is none to show or hide. */
    public void finishFrame(boolean isFrameRenderedUsingImageReaders) {
    }
}
