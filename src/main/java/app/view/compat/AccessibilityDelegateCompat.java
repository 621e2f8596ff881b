/*
 * Wraps a platform View.AccessibilityDelegate and forwards each accessibility callback to it,
 * unwrapping AccessibilityNodeInfoCompat to its platform info. The shown constructor always
 * forwards to the shared DEFAULT_DELEGATE and builds the bridge with a reference to this object;
 * ViewAccessibilityCompat installs that bridge on views. performAccessibilityAction adds one extra
 * path: when the delegate declines the clickable-span action, it looks up the span by id in the
 * host view's tag and clicks it, but only if it is still present in the host's current text.
 */
package app.view.compat;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import jp.galvevex.ar.R;
import accessibility.AccessibilityActionCompat;
import accessibility.AccessibilityNodeInfoCompat;

/**
 * アクセシビリティ処理を既定の {@link View.AccessibilityDelegate} へ委譲するクラス。<br>
 */
public class AccessibilityDelegateCompat {

    public final View.AccessibilityDelegate delegate;
    public final AccessibilityDelegateBridge bridge;

    /**
     * One platform delegate shared by every instance made with the no-argument constructor.
     */
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();

    public AccessibilityDelegateCompat() {
        this.delegate = DEFAULT_DELEGATE;
        this.bridge = new AccessibilityDelegateBridge(this);
    }

    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(host, event);
    }

    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        this.delegate.onInitializeAccessibilityEvent(host, event);
    }

    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat compat) {
        this.delegate.onInitializeAccessibilityNodeInfo(host, compat.info);
    }

    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return this.delegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The tag may hold no list; null becomes an empty list, so the scan below runs zero times.
        List<AccessibilityActionCompat> actionList = (List<AccessibilityActionCompat>) host.getTag(R.id.tag_accessibility_actions);
        if (actionList == null) {
            actionList = Collections.emptyList();
        }
        // 一致するアクションの位置まで走査する（結果は使用しない）
        for (int index = 0; index < actionList.size()
                && ((AccessibilityNodeInfo.AccessibilityAction) actionList.get(index).action).getId() != action; index++) {
        }

        // The platform delegate gets the first chance; the span fallback runs only when it returns
        // false for the clickable-span action.
        boolean value = this.delegate.performAccessibilityAction(host, action, args);
        if (!value && action == R.id.accessibility_action_clickable_span) {
            // A missing id argument yields -1, which finds nothing in the span array unless an
            // entry was stored under -1.
            int spanId = args.getInt(
                    "ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);
            SparseArray spans =
                    (SparseArray) host.getTag(R.id.tag_accessibility_clickable_spans);
            // Spans are kept per view as weak references keyed by id, so an absent id or a
            // collected span skips the click and the delegate's false is returned.
            if (spans != null) {
                WeakReference reference = (WeakReference) spans.get(spanId);
                if (reference != null) {
                    ClickableSpan span = (ClickableSpan) reference.get();
                    if (span != null) {
                        // The span is clicked only if it is among the ClickableSpans of the host's
                        // current node text; if the text was replaced or is not Spanned, no match
                        // is found and false is returned.
                        CharSequence text = host.createAccessibilityNodeInfo().getText();
                        ClickableSpan[] spanItems = null;
                        if (text instanceof Spanned) {
                            spanItems = ((Spanned)text).getSpans(0, text.length(), ClickableSpan.class);
                        }
                        if (spanItems != null && spanItems.length > 0) {
                            for (int index = 0; index < spanItems.length; index++) {
                                ClickableSpan itemSpan = spanItems[index];
                                if (span.equals(itemSpan)) {
                                    span.onClick(host);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The platform delegate's result, false whenever the span fallback did not click.
        return value;
    }
}
