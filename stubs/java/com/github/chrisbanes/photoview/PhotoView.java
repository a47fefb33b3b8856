// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry reached here serves.
// A plain ImageView that layouts inflate; the app only sets its bitmap. No zoom or pan gestures.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
