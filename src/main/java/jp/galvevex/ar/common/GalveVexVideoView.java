/*
 * A VideoView that ignores touches. onTouchEvent returns false without calling the superclass, so
 * the view consumes no touch, such as the tap that would toggle media controls, and the event goes
 * back to its parent.
 */
package jp.galvevex.ar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

public class GalveVexVideoView extends VideoView {

	public GalveVexVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalveVexVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalveVexVideoView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// 画面タッチをキャンセルする処理
		boolean handled = false; // falseは未処理の場合、コアとメディアはタッチイベントを処理
		return handled;
	}
}
