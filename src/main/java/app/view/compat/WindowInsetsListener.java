/*
 * Callback that receives a view and compat insets and returns compat insets.
 */
package app.view.compat;

import android.view.View;

/**
 * ウィンドウインセット適用リスナー
 */
public interface  WindowInsetsListener {

    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
