/*
 * Subtype of NestedScrollingParentCompat that declares no additional methods.
 */
package app.view.compat;

public interface NestedScrollingParent2Compat extends NestedScrollingParentCompat {
}
