// Stand-in for Flutter's embedding (not served): the view that shows Flutter's frames.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
