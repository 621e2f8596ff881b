/*
 * Creates a GestureDetectorCompat from a VideoActivity and a gesture listener at construction and
 * exposes it through a final field, adding no behavior of its own.
 */
package app.view.compat;

import android.view.GestureDetector;

import androidx.core.view.GestureDetectorCompat;

import jp.galvevex.ar.activity.VideoActivity;

/**
 * {@link GestureDetectorCompat} を保持するクラス。<br>
 */
public final class GestureDetectorHolder {

    public final GestureDetectorCompat gestureDetector;

    public GestureDetectorHolder(VideoActivity context, GestureDetector.OnGestureListener listener) {
        this.gestureDetector = new GestureDetectorCompat(context, listener);
    }
}
