package com.mivorio.dev712667.app858675;

import android.content.Context;

/**
 * Facts about the installed app.
 */
final class DeviceInfo {
    private DeviceInfo() {
    }

    static int getAppIconResId(Context context) {
        // 0 when the app declares no icon.
        return context.getApplicationInfo().icon;
    }

    /**
     * The app's label; the icon id is that of the app the label is wanted for, this one.
     */
    static String getAppName(Context context, int iconResId) {
        // iconResId is not read; the label is always this app's own.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
