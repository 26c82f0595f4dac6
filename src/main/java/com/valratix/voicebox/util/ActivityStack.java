package com.valratix.voicebox.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * The screens opened so far, newest on top, held weakly.
 */
public class ActivityStack {
    private static final Stack<WeakReference<Activity>> activities = new Stack<>();

    public static void push(Activity activity) {
        activities.push(new WeakReference<>(activity));
    }
}
