/*
 * Installs a compat delegate's bridge on a ViewGroup or, when given null, decides what to install
 * from the view's current platform delegate. On API 29 and above the current delegate is read
 * directly; below that it is read from View's private field by reflection. The Field is looked up
 * once and cached in a static. Any failure sets a static flag that turns reflection off for the
 * rest of the process.
 */
package app.view.compat;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ViewGroup} にアクセシビリティデリゲートを設定するクラス。<br>
 *
 * @see #setAccessibilityDelegate(ViewGroup, AccessibilityDelegateCompat)
 */
public abstract class ViewAccessibilityCompat {

    /**
     * Set when reflection throws and never reset, so later calls below API 29 treat the current
     * delegate as unknown.
     */
    public static boolean reflectionFailed;
    public static Field accessibilityDelegateField;

    static {
        new AtomicInteger(1);
        reflectionFailed = false;
        new WeakHashMap<>();
    }

    public static void setAccessibilityDelegate(ViewGroup view, AccessibilityDelegateCompat delegateCompat) {
        if (delegateCompat != null) {
            view.setAccessibilityDelegate(delegateCompat.bridge);
        } else {
            View.AccessibilityDelegate myDelegate = null;

            // myDelegate stays null when the API is below 29 and reflection has already failed.
            if (Build.VERSION.SDK_INT >= 29) {
                myDelegate = view.getAccessibilityDelegate();
            } else if (!reflectionFailed) {
                // API 29 未満はリフレクションで現在のデリゲートを取得する
                try {
                    if (accessibilityDelegateField == null) {
                        accessibilityDelegateField = View.class.getDeclaredField("mAccessibilityDelegate");
                        accessibilityDelegateField.setAccessible(true);
                    }

                    Object currentDelegate = accessibilityDelegateField.get(view);
                    if (currentDelegate instanceof View.AccessibilityDelegate) {
                        myDelegate = (View.AccessibilityDelegate) currentDelegate;
                    }
                } catch (Throwable th) {
                    // Any failure, including a missing field or denied access, disables reflection
                    // for all later calls.
                    reflectionFailed = true;
                    myDelegate = null;
                }
            }

            // 既存のブリッジが設定されている場合は既定のデリゲートのブリッジに置き換える
            if (myDelegate instanceof AccessibilityDelegateBridge) {
                // Given null, a view whose current delegate is a bridge gets a fresh bridge that
                // forwards to the default delegate. Any other current delegate, or an unknown one,
                // leaves delegateCompat null, and the view's delegate is cleared.
                delegateCompat = new AccessibilityDelegateCompat();
            }

            view.setAccessibilityDelegate(delegateCompat != null ? delegateCompat.bridge : null);
        }
    }
}
