/*
 * Stateless dialog button listener that forwards the dialog and the pressed button index to
 * LoginSettingActivity.invokeErrorDialogLambda6.
 */
package jp.galvevex.ar.activity;

import android.content.DialogInterface;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {
    public LoginDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LoginSettingActivity.invokeErrorDialogLambda6(dialog, which);
    }
}
