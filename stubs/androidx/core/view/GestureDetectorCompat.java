// Stand-in for androidx.core's GestureDetectorCompat (served only as an AAR): hands the touch
// events to a platform GestureDetector for the listener.
package androidx.core.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureDetectorCompat {

    private final GestureDetector gestureDetector;

    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
        this.gestureDetector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
