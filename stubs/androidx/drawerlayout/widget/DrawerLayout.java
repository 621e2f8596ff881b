// Stand-in for androidx DrawerLayout (served only as an AAR, and called here by its obfuscated
// names): n = setDrawerLockMode, j = isDrawerOpen, c = closeDrawers, d = findDrawerWithGravity,
// l = openDrawer. Children with a horizontal layout_gravity are drawers: shown when open, hidden
// when closed, with the listener told of each change.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Drawers here open and close at once by flipping visibility, with no sliding animation, unlike
 * the library's DrawerLayout.
 */
public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        boolean open;
        int lockMode = LOCK_MODE_UNLOCKED;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof FrameLayout.LayoutParams) {
                gravity = ((FrameLayout.LayoutParams) source).gravity;
            }
            if (source instanceof LayoutParams) {
                open = ((LayoutParams) source).open;
                lockMode = ((LayoutParams) source).lockMode;
            }
        }
    }

    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child)) {
                child.setVisibility(INVISIBLE);
            }
        }
    }

    private boolean isDrawer(View child) {
        return d(Gravity.LEFT) == child || d(Gravity.RIGHT) == child;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void n(View drawerView, int lockMode) {
        ((LayoutParams) drawerView.getLayoutParams()).lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            setOpen(drawerView, true);
        } else if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            setOpen(drawerView, false);
        }
    }

    /**
     * Returns false for a view that is not a drawer, where the library throws
     * IllegalArgumentException.
     */
    public static boolean j(View drawerView) {
        ViewGroup.LayoutParams params = drawerView.getLayoutParams();
        return params instanceof LayoutParams && ((LayoutParams) params).open;
    }

    public void c(boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && ((LayoutParams) child.getLayoutParams()).lockMode != LOCK_MODE_LOCKED_OPEN) {
                setOpen(child, false);
            }
        }
    }

    public View d(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (childGravity != LayoutParams.UNSPECIFIED_GRAVITY
                    && (Gravity.getAbsoluteGravity(childGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == wanted) {
                return child;
            }
        }
        return null;
    }

    public void l(View drawerView) {
        if (((LayoutParams) drawerView.getLayoutParams()).lockMode != LOCK_MODE_LOCKED_CLOSED) {
            setOpen(drawerView, true);
        }
    }

    private void setOpen(View drawerView, boolean open) {
        LayoutParams params = (LayoutParams) drawerView.getLayoutParams();
        if (params.open == open) {
            return;
        }
        params.open = open;
        drawerView.setVisibility(open ? VISIBLE : INVISIBLE);
        if (listener != null) {
            // The listener gets a single slide offset of 1 or 0 and never onDrawerStateChanged,
            // where the library reports intermediate offsets and settling and idle states.
            listener.onDrawerSlide(drawerView, open ? 1f : 0f);
            if (open) {
                listener.onDrawerOpened(drawerView);
            } else {
                listener.onDrawerClosed(drawerView);
            }
        }
    }
}
