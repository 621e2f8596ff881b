/*
 * WebView that reports every touch action to an optional listener before handling the touch
 * itself. A host can follow touch state this way without replacing the WebView's own gesture
 * handling.
 */
package jp.galvevex.ar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * タッチ状態をコールバックで通知するWebView.
 */
public class CustomWebView extends WebView {

    /**
     * タッチ状態の変化を受け取るコールバック.
     */
    public interface OnTouchEventCallback {
        /**
         * @param event MotionEventのアクション
         */
        void onTouchStateChanged(int event);
    }

    private OnTouchEventCallback mOnTouchEventCallback;

    /**
     * Only the XML-inflation constructors exist, so the view is created from a layout.
     */
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setmOnTouchEventCallback(OnTouchEventCallback callback) {
        mOnTouchEventCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnTouchEventCallback != null) {
            // getAction() includes the pointer-index bits for multi-touch events. The callback
            // cannot consume the event: the WebView always handles it afterwards, and its result
            // is returned.
            mOnTouchEventCallback.onTouchStateChanged(event.getAction());
        }
        return super.onTouchEvent(event);
    }
}
