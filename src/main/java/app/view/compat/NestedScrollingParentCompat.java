package app.view.compat;

import android.view.View;

/**
 * スクロールイベントをネストする子View内のスクロールイベントを親Viewによるスクロールイベントとして伝達するインタフェース。<br>
 *
 * @see #onStartNestedScroll(View, View, int, int)
 * @see #onStopNestedScroll(View, int)
 * @see #startNestedScroll(int, int)
 * @see #dispatchNestedPreScroll(int, int)
 * @see #dispatchNestedScroll(int, int, int, int[])
 */
public interface NestedScrollingParentCompat {

    /**
     * 子View内のスクロールが開始された際に発行されるイベント。<br>
     *
     * @see #onStopNestedScroll(View, int)
     */
    void onStartNestedScroll(View child, View target, int axes, int nestedScrollAxes);
    /**
     * Counterpart to onStartNestedScroll that returns a boolean result instead of being a void
     * event callback.
     */
    boolean startNestedScroll(int axes, int nestedScrollAxes);

    /**
     * スクロール終了イベント。<br>
     *
     * @see #onStartNestedScroll(View, View, int, int)
     */
    void onStopNestedScroll(View target, int nestedScrollAxes);

    /**
     * Takes one combined delta argument rather than separate x and y values.
     */
    void dispatchNestedPreScroll(int dx_dy, int nonNestedScrollAxes);

    /**
     * The offset is passed as an int array supplied by the caller.
     */
    void dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int[] offsetInWindow);
}
