/*
 * Routes a view click to one of two LoginSettingActivity static handlers chosen by mode: 0 calls
 * invokeOnCreateLambda4, any other value invokeOnCreateLambda5, each given the stored activity and
 * the clicked view.
 */
package jp.galvevex.ar.activity;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginSettingActivity activity;

    public LoginClickListener(LoginSettingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: LoginSettingActivity.invokeOnCreateLambda4(activity, v); return;
            default: LoginSettingActivity.invokeOnCreateLambda5(activity, v); return;
        }
    }
}
