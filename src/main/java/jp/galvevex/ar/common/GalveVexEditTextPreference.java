/*
 * Subclass of EditTextPreference whose four constructors only forward to the superclass; it adds
 * show, which opens the edit dialog from other classes.
 */
package jp.galvevex.ar.common;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class GalveVexEditTextPreference extends EditTextPreference {

    public GalveVexEditTextPreference(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public GalveVexEditTextPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public GalveVexEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalveVexEditTextPreference(Context context) {
        super(context);
    }

    public void show(Bundle state) {
        // Widens access to the protected showDialog, passing state through for restoring the
        // dialog.
        this.showDialog(state);
    }

}
