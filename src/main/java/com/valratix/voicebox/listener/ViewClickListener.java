/*
 * Two click callbacks: one for a plain view click, and one that also passes a text string.
 */
package com.valratix.voicebox.listener;

import android.view.View;

public interface ViewClickListener {
    void onViewClick(View view);

    void onViewTextClick(View view, String text);
}
