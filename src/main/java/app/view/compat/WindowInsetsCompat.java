/*
 * Immutable holder for a possibly null platform WindowInsets. Equality and hash both go by the
 * wrapped insets, so two wrappers of equal insets compare equal and hash alike.
 */
package app.view.compat;

import android.view.WindowInsets;

import java.util.Objects;

/**
 * {@link WindowInsets} を保持するクラス。
 */
public final class WindowInsetsCompat {

    public final WindowInsets platformInsets;

    public WindowInsetsCompat(WindowInsets insets) {
        platformInsets = insets;
    }

    // If both are null -> true, if only one is null -> false, otherwise platformInsets.equals()
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WindowInsetsCompat)) {
            return false;
        }
        WindowInsets other = ((WindowInsetsCompat) o).platformInsets;
        if (Objects.equals(this.platformInsets, other)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Null insets hash to 0, consistent with equals treating two null-wrapping instances as
        // equal.
        return (this.platformInsets == null) ? 0 : this.platformInsets.hashCode();
    }
}
