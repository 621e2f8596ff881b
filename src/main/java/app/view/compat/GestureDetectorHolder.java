package app.view.compat;

import android.view.GestureDetector;

import jp.galvevex.ar.activity.VideoActivity;
import gesture.GestureDetectorWrapper;

/**
 * {@link GestureDetectorWrapper} を保持するクラス。<br>
 */
public final class GestureDetectorHolder {

    public final GestureDetectorWrapper gestureDetector;

    /**
     * One wrapper is created per holder, bound to the given activity and listener.
     */
    public GestureDetectorHolder(VideoActivity context, GestureDetector.OnGestureListener listener) {
        this.gestureDetector = new GestureDetectorWrapper(context, listener);
    }
}
