// Stand-in for androidx.core's GestureDetectorCompat (served only as an AAR): holds a
// platform GestureDetector for the listener.
package gesture;

import android.content.Context;
import android.view.GestureDetector;

public final class GestureDetectorWrapper {

    public final GestureDetector gestureDetector;

    public GestureDetectorWrapper(Context context, GestureDetector.OnGestureListener listener) {
        this.gestureDetector = new GestureDetector(context, listener);
    }
}
