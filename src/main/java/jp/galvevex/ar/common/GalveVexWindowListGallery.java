/*
 * A Gallery whose onFling returns false without calling the superclass, so fling gestures do not
 * scroll it. Other gestures keep the default handling.
 */
package jp.galvevex.ar.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GalveVexWindowListGallery extends Gallery {

	public GalveVexWindowListGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		// スライド操作を禁止
		return false;
	}

}
