/*
 * Turns on automatic picture-in-picture entry on a caller-supplied builder and returns the same
 * builder for chaining.
 */
package com.google.android.gms.common.internal;

import android.app.PictureInPictureParams;

/**
 * Android 12 (API 31) 以降のピクチャインピクチャ設定.
 * 画面を離れると自動でピクチャインピクチャに切り替える.
 */
public final class PictureInPictureAutoEnter {

    private PictureInPictureAutoEnter() {
    }

    public static PictureInPictureParams.Builder enable(PictureInPictureParams.Builder builder) {
        // setAutoEnterEnabled exists only from API 31, so callers must check the SDK level first.
        return builder.setAutoEnterEnabled(true);
    }
}
