/*
 * Supplies one drawable resource id for notifications, leaving the choice of id to each
 * implementation.
 */
package compat;

/**
 * 通知アイコンのリソースIDを返す.
 */
public interface IconProvider {
    int iconRes();
}
