package com.valratix.voicebox.util;

import android.widget.Toast;

import com.valratix.voicebox.App;

/**
 * One toast at a time, on the App's context: a new one replaces the one showing.
 */
public class ToastHelper {
    private static Toast toast;

    public static void show(String message) {
        cancel();
        toast = Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void show(int resId) {
        show(App.getInstance().getString(resId));
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
