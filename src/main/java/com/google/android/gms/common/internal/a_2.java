package com.google.android.gms.common.internal;

import android.app.PictureInPictureParams;

/**
 * Android 12 (API 31) 以降のピクチャインピクチャ設定.
 * 画面を離れると自動でピクチャインピクチャに切り替える.
 */
public final class a_2 {

    private a_2() {
    }

    public static PictureInPictureParams.Builder a(PictureInPictureParams.Builder builder) {
        return builder.setAutoEnterEnabled(true);
    }
}
