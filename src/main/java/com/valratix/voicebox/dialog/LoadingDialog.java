/*
 * Shows a loading popup with an animated image and a message. The constructor inflates the layout,
 * loads the GIF drawable into the image through Glide, blocks dismissal by outside touch, and sets
 * the layout as content at its wrapped size. setMessage can change the text at any time after
 * construction.
 */
package com.valratix.voicebox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valratix.voicebox.R;

/**
 * 对话框loading框
 */
public class LoadingDialog extends Dialog {

    private ImageView loadingImage;
    private TextView messageView;
    private View contentView;
    private RelativeLayout rootLayout;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogFragmentStyleTheme);
        setupViews(context);
    }

    private void setupViews(Context context) {
        // Inflated without a parent because setContentView below supplies the layout params.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_loading_dialog, null);
        loadingImage = contentView.findViewById(R.id.loading_dialog_iv);
        messageView = contentView.findViewById(R.id.loading_dialog_tv);
        rootLayout = contentView.findViewById(R.id.progress_dialog_root_view_rl);
        // DiskCacheStrategy.SOURCE caches the original resource data on disk, and dontAnimate
        // skips Glide's transition when the image is set.
        Glide.with(context).load(R.drawable.loading).asGif().dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(loadingImage);

        // Outside touches do not close it; the back key still follows the dialog's cancelable
        // setting, left at its default here.
        setCanceledOnTouchOutside(false);
        setContentView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
