// Stand-in for AndroidPdfViewer's PDFView (not served): a plain view that shows nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PDFView extends RelativeLayout {
    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }
}
