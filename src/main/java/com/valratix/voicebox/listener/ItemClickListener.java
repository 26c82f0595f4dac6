/*
 * Click callback that receives the clicked view and a string tag; the update dialog in
 * MainActivity switches on the view's id.
 */
package com.valratix.voicebox.listener;

import android.view.View;

/**
 * 对话框的点击回调
 */
public interface ItemClickListener {
    void onItemClick(View view, String tag);
}
