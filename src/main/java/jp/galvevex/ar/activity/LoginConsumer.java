/*
 * Passes the accepted value, cast to String, with the activity to a LoginSettingActivity handler:
 * mode 0 calls invokeOnCreateLambda1, any other mode invokeOnCreateLambda3, and a non-String value
 * throws ClassCastException.
 */
package jp.galvevex.ar.activity;

import java.util.function.Consumer;

public final class LoginConsumer implements Consumer {
    public final int mode;
    public final LoginSettingActivity activity;

    public LoginConsumer(LoginSettingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(Object o) {
        switch (mode) {
            case 0: LoginSettingActivity.invokeOnCreateLambda1(activity, (String) o); return;
            default: LoginSettingActivity.invokeOnCreateLambda3(activity, (String) o); return;
        }
    }
}
