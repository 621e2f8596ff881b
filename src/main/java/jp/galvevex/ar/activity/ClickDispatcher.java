/*
 * Forwards a view click to a static handler chosen by mode: 0 goes to
 * AppleLoginActivity.handleCloseClick, any other value to VideoActivity.onPipButtonClick, so the
 * stored activity must be of the matching class.
 */
package jp.galvevex.ar.activity;

import android.view.View;

import jp.galvevex.ar.common.GalveVexActivity;

public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final GalveVexActivity activity;

    public ClickDispatcher(GalveVexActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: AppleLoginActivity.handleCloseClick((AppleLoginActivity) activity, v); return;
            default: VideoActivity.onPipButtonClick((VideoActivity) activity, v); return;
        }
    }
}
