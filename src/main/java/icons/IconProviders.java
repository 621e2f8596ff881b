/*
 * Factory for notification icon providers keyed on API level.
 */
package icons;

import compat.IconProvider;
import jp.galvevex.ar.R;

/**
 * OSバージョンに応じた通知アイコンを返す.
 */
public final class IconProviders {

    private IconProviders() {
    }

    /**
     * @param sdkVersion OSのAPIレベル（どのバージョンもアプリのアイコンを使う）
     */
    public static IconProvider forSdk(int sdkVersion) {
        // sdkVersion is not read: every call builds a new provider that returns the same icon
        // resource.
        return new IconProvider() {
            @Override
            public int iconRes() {
                return R.drawable.icon;
            }
        };
    }
}
