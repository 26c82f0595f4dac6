/*
 * Reads the app's own versionName and versionCode from PackageManager, falling back to an empty
 * string or 0 when the lookup fails. It also converts dp to pixels with the system display
 * density.
 */
package com.valratix.voicebox.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * The app's own version from its package info, and dp to pixels.
 */
public class AppVersionUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int dpToPx(float dp) {
        // Adds 0.5 before truncating to round: 10 dp at density 2.75 is 27.5 + 0.5 = 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
