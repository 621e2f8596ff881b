/*
 * Turns the web view into a panel that slides in from the left edge of the screen, with an
 * optional toggle button that follows the panel's right edge. On first layout the panel is sized
 * to half the screen width in portrait or a third otherwise, then parked off-screen at x = -width;
 * x = 0 is fully open. Drags arriving through the toggle button's touch listener move the panel
 * with the finger and, on release, animate it open or closed depending on how far it travelled,
 * while a tap toggles it. The overridden setX and an animator update listener keep the button
 * aligned during drags and animations, and isInAnimation blocks taps while an animation runs.
 */
package jp.galvevex.ar.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import jp.galvevex.ar.util.LogUtil;

/**
 * 水平方向にスライド可能なWebView
 * 
 */
public class GalveVexSlidableWebView extends CustomWebView {

    /** ViewSlideツールチップ移動アニメーション時間(ms) */
    private static final long ANIMATION_DURATION_MS = 250L;

    /** X軸方向のタッチ判定閾値 */
    private static final float TOUCH_TOLERANCE = 5.0f;

    /** トグルボタンオブジェクト */
    private View toggleButton;

    /** Viewオブジェクトのグローバルレイアウト処理が実行されたかどうかのフラグ */
    private boolean isGlobalLayouted;

    /** Touch Down 時のView位置(X)とポインタ位置(RawX)の差分 */
    private float dX;

    /** Viewのスライドが行われているかどうかのフラグ */
    private boolean isSliding;

    /** Touch Down 時の開始位置(X) */
    private float startX;

    /** アニメーション中フラグ */
    private boolean isInAnimation;

    public GalveVexSlidableWebView(Context context) {
        this(context, null);
    }

    public GalveVexSlidableWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalveVexSlidableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewTreeObserver treeObserver = this.getViewTreeObserver();
        // Sizing and parking wait for the first global layout, when getLayoutParams can be used.
        // The listener then removes itself, so later layouts do not push the panel shut again.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // 初回描画時に幅を調整する
                setSlideViewWidth();
                // 左の見えない位置に移動
                setX(-getLayoutParams().width);
                // 再度呼ばれないようにする
                ViewTreeObserver treeObserver = getViewTreeObserver();
                treeObserver.removeGlobalOnLayoutListener(this);
                // Lets closeViewWithoutAnimation ignore calls, such as a configuration change,
                // that arrive before this first placement.
                isGlobalLayouted = true;
            }
        });
    }

    /**
     * 条件に応じた表示状態になるようにWebViewを移動する
     */
    private void adjustView() {
        // Compares the integer half of the width with the distance moved left. With width 540, x =
        // -300 gives 270 < 300 and closes; x = -200 opens; exactly half (x = -270) also opens.
        if (getWidth() / 2 < Math.abs(getX())) {
            // 半分以上移動しているなら閉じる
            closeViewWithAnimation();
        } else {
            // 半分以下しか移動していないなら開く
            openViewWithAnimation();
        }
    }

    /**
     * スライド表示ツールチップをアニメーション付きで非表示にする
     */
    private void closeViewWithAnimation() {
        // The animator drives translationX instead of calling setX, so the overridden setX is
        // bypassed. toggleButtonUpdater moves the button on each frame, and animatorListener keeps
        // isInAnimation raised for the duration.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", getX(), -getWidth());
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addListener(this.animatorListener);
        animator.addUpdateListener(this.toggleButtonUpdater);
        animator.start();
    }

    /**
     * スライド表示ツールチップをアニメーション無しで非表示にする
     */
    private void closeViewWithoutAnimation() {
        if (this.isGlobalLayouted) {
            // 左の見えない位置に移動
            setX(-getLayoutParams().width);
            // トグルボタンも連動して移動
            if (hasToggleButton()) {
                // The closed view's right edge is at x = 0, so the button is placed there.
                toggleButton.setX(0f);
            }
        }
    }

    /**
     * トグルボタンが設定されているかどうかを返す
     * 
     * @return true.設定済み false.未設定
     */
    private boolean hasToggleButton() {
        return toggleButton != null;
    }

    /**
     * ツールチップが閉じた状態かどうかを返す
     * 
     * @return true.閉じている false.閉じていない
     */
    private boolean isCloseView() {
        boolean isClosed = false;
        // 左の見えない位置にいたら閉じた状態
        float range = -getWidth();
        // Exact float comparison: the panel counts as closed only at precisely -width, so a panel
        // stopped short of that still counts as open for the back key.
        if (getX() == range) {
            isClosed = true;
        }
        return isClosed;
    }

    /**
     * Webサイト表示状態のWebViewか否かを返す
     * 
     * @return true.そのまま表示状態 false.表示されない状態（見えない領域）
     */
    private boolean isDisplayAll() {
        float zeroVal = 0.0f;
        float currentX = getX();
        return (zeroVal <= currentX);
    }

    /**
     * スライド表示ツールチップをアニメーション付きで表示する
     */
    private void openViewWithAnimation() {
        // Uses the same two listeners as the close animation, with 0 as the fully open target.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", getX(), 0f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addListener(this.animatorListener);
        animator.addUpdateListener(this.toggleButtonUpdater);
        animator.start();
    }

    /**
     * 端末の向きに応じたWebViewの幅を設定する
     */
    private void setSlideViewWidth() {
        ViewGroup.LayoutParams webViewParams = getLayoutParams();
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Example: a 1080-pixel-wide portrait screen gives 540, and a 1920-pixel-wide landscape
        // screen gives 640. Integer division drops any remainder.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            webViewParams.width = screenWidth / 2;
        } else {
            webViewParams.width = screenWidth / 3;
        }
        setLayoutParams(webViewParams);
    }

    /**
     * バックバタンが押されたかどうか判定し、押下時にViewを非表示にするアニメーションを起動させる
     * 
     * @return true.スライド表示ツールチップが閉じていない状況でのBackkeyの場合、アニメーションを実行 false.スライド表示ツールチップが非表示となった状態のため、バックキーをWebViewに渡す
     */
    public boolean handleBackPressed() {
        // WebViewを開いている場合には、閉じるようにする
        if (!isCloseView()) {
            closeViewWithAnimation();
            // 処理済なので、true、未処理ならfalseを返す
            return true;
        }
        return false;
    }

    /**
     * Touch系イベントが発火された際に呼び出すメソッド
     * 
     * @param event MotionEvent
     */
    public void handleTouchEvent(final MotionEvent event) {
        // Nullでは済まさない
        if (event == null) {
            LogUtil.i("MotionEvent must be not null");
            return;
        }

        switch (event.getActionMasked()) {
            // ボタン押下直後
            case MotionEvent.ACTION_DOWN: {
                // dX is the offset between the panel's x and the finger in screen coordinates, so
                // the panel keeps the same position relative to the finger. For example, with the
                // panel at -540 and the finger at raw 20, dX = -560; moving the finger to raw 220
                // puts the panel at -340. startX is relative to the view that received the event
                // and serves only the threshold check.
                dX = getX() - event.getRawX();
                startX = event.getX();
                isSliding = false;
                break;
            }

            // ボタン押下後に指で動かしている状態
            case MotionEvent.ACTION_MOVE: {
                // Measured from the down point rather than from the previous move, so a finger
                // that drifts back to within 5 pixels of its start does not move the panel.
                if (Math.abs(event.getX() - startX) < TOUCH_TOLERANCE) {
                    // 移動量が閾値未満ならスライドとみなさない
                    break;
                }

                // A panel found beyond the closed position is pinned at -width and this move is
                // dropped; the next move is computed again from dX.
                if (Math.abs(this.getX()) > Math.abs(getWidth())) {
                    // 閉じ上限位置以降の入力は、最低値に合わせる
                    setX(-getWidth());
                    break;
                }

                // Set only after a move passes the threshold and the range check, so ACTION_UP can
                // tell a drag from a tap.
                isSliding = true;
                // スライド中の画像の移動先Xを取得
                float newX = event.getRawX() + dX;
                // A positive x would pull the panel away from the screen's left edge, so it stops
                // at the open position.
                if (newX > 0f) {
                    // 開き上限位置以降に移動しないためのガード
                    setX(0f);
                    break;
                }

                // 取得した位置値でスライド中画像を移動
                this.setX(newX);
                break;
            }

            // 指を離した時、スライド中なら移動量に応じて開閉する
            case MotionEvent.ACTION_UP: {
                // A tap never sets isSliding, so it is left to the toggle button's click listener.
                if (isSliding) {
                    adjustView();
                }
            }

            // Windowへのタッチが無効化された場合などに発生
            case MotionEvent.ACTION_CANCEL: {
                // A slide in progress is snapped shut at once, with no animation.
                if (isSliding) {
                    closeViewWithoutAnimation();
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width is recomputed for the new orientation, and the panel is parked closed at the
        // new width.
        setSlideViewWidth();
        closeViewWithoutAnimation();

    }

    /**
     * スライド移動のツールとなるトグルボタンを設定する
     * 
     * @param toggleButton WebViewのスライド処理に伴って移動するトグルボタン
     * @throws IllegalArgumentException toggleButtonにnullを渡した場合にスローする
     */
    public void setToggleButton(View toggleButton) {
        // Setting the listeners below also attaches this view's click and touch handling to the
        // button.
        this.toggleButton = toggleButton;
        if (toggleButton == null) {
            throw new IllegalArgumentException("toggleButton must be NOT NULL.");
        }
        // トグルボタン押下処理
        this.toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // アニメーション中のクリックイベントは無視する
                if (isInAnimation) {
                    LogUtil.i("skip toggle Click Event");
                    return;
                }
                // WebViewが全表示なら閉じ、そうでなければ開く
                if (isDisplayAll()) {
                    closeViewWithAnimation();
                } else {
                    openViewWithAnimation();
                }
            }
        });

        this.toggleButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drags on the button are forwarded here, so in handleTouchEvent getX is relative
                // to the button while getRawX is relative to the screen.
                handleTouchEvent(event);

                /*
                 * このフラグを False に設定しても、ビューは、onClick メソッドイベントを引き続き処理します。
                 */
                return false;
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Guarded because visibility can change before any toggle button has been set.
        if (hasToggleButton()) {
            toggleButton.setVisibility(visibility);
        }
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        if (hasToggleButton()) {
            float buttonXPosition = toggleButton.getX();
            // Example with width 540 and the button at 0: x = -300 gives 240 > 0, so the button
            // moves to 240, the panel's right edge; x = -540 gives 0, so the button is set to 0.
            if (getWidth() + x + buttonXPosition > 0) {
                // WebViewの右端に合わせて移動
                toggleButton.setX(getWidth() + x);
            } else {
                // 左端に固定
                toggleButton.setX(0);
            }
        }
    }

    /** アニメーション実行前後を検知する、リスナーを設定 */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Read by the toggle button's click listener. It is cleared on both end and cancel, so
            // an interrupted animation does not leave taps blocked.
            isInAnimation = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isInAnimation = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isInAnimation = false;
        }
    };

    /** トグルボタンの位置をWebViewの位置に転写するためのリスナー */
    private final ValueAnimator.AnimatorUpdateListener toggleButtonUpdater =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // トグルボタンが設定されている場合には移動
                    if (hasToggleButton()) {
                        // The animated value is the translationX just applied; placing the button
                        // at width plus that value follows the panel's right edge, in the same way
                        // setX does during drags.
                        float animatedX = (Float) animation.getAnimatedValue();
                        toggleButton.setX(getWidth() + animatedX);
                    }
                }
            };
}
