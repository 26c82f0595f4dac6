/*
 * Shows a fragment dialog whose title, message and buttons come from a DialogBuilder.
 * onCreateDialog builds the window, creating a default builder if none was set. onCreateView then
 * inflates the subclass layout once, lets bindViews fill it from the builder, and calls
 * setupContent on every creation so subclasses can adjust the bound views. onResume and a switch
 * to landscape stretch the window to the display size. A click on either button dismisses the
 * dialog, then reports the clicked view and the fragment tag to the builder's listener.
 */
package com.valratix.voicebox.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valratix.voicebox.R;
import com.valratix.voicebox.listener.ItemClickListener;

/**
 * 对话框的父类
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the layout is inflated and bound only once and later
     * creations reuse it.
     */
    private View rootView;
    protected DialogBuilder builder;
    protected TextView titleView;
    protected TextView messageView;
    protected Button cancelButton;
    protected Button confirmButton;
    protected View dividerLine;
    protected View dialogLayout;
    protected View contentLayout;
    protected View buttonLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Runs on first creation only. bindViews reads the builder here, so later builder changes
        // do not reach the title, message or button texts.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            bindViews();
        }
        // A reused root view may still be attached to the container of an earlier creation, and a
        // view can have only one parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Runs on every creation and after bindViews, so what a subclass sets here overrides the
        // defaults bindViews applied.
        setupContent();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window sizing is done here because by onResume the dialog window exists and is showing.
        applyWindowLayout();
    }

    private void applyWindowLayout() {
        Dialog dialog = getDialog();
        // The transparent window background leaves only the inflated layout visible. The window
        // then takes the full display pixels, for example 1080 by 1920 on a portrait phone,
        // centered.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lp.width = dm.widthPixels;
        lp.height = dm.heightPixels;
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape reapplies the size, and the display metrics read then are the
        // landscape ones.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyWindowLayout();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A builder with all defaults is made when setBuilder was not called, so later builder
        // reads have an instance.
        if (builder == null) {
            builder = DialogBuilder.create(getContext());
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.AlertDialogFragmentStyleTheme);
        dialog.setCancelable(builder.isCancelable());
        dialog.setOnKeyListener(this);
        return dialog;
    }

    /**
     * The builder is read when the dialog and its views are first created, so it must be set
     * before the fragment is shown. A builder set later only affects setupContent and clicks.
     */
    public void setBuilder(DialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves every key, back included, to the dialog's default handling.
        // Subclasses can override this to consume keys.
        return false;
    }

    /**
     * The layout from getLayoutId must contain every id looked up here, because each found view is
     * used right away.
     */
    protected void bindViews() {
        dialogLayout = rootView.findViewById(R.id.common_dialog_layout);
        titleView = rootView.findViewById(R.id.common_dialog_title_tv);
        messageView = rootView.findViewById(R.id.alert_dialog_content);

        // A null or empty title hides the title view instead of showing a blank line.
        String title = builder.getTitle();
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        contentLayout = rootView.findViewById(R.id.common_dialog_content_layout);
        buttonLayout = rootView.findViewById(R.id.common_dialog_btn_layout);
        dividerLine = rootView.findViewById(R.id.divider_line);

        cancelButton = rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        confirmButton = rootView.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);

        String cancelText = builder.getCancelText();
        String confirmText = builder.getConfirmText();
        messageView.setText(builder.getContent());
        // Neither text is set: both buttons and the divider show. Default cancel and confirm
        // labels are applied only where the layout left the button text empty.
        if (TextUtils.isEmpty(confirmText) && TextUtils.isEmpty(cancelText)) {
            dividerLine.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(cancelButton.getText())) {
                cancelButton.setText(getString(R.string.common_cancel));
            }
            confirmButton.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(confirmButton.getText())) {
                confirmButton.setText(getString(R.string.common_confirm));
            }
        } else if (!TextUtils.isEmpty(confirmText) && !TextUtils.isEmpty(cancelText)) {
            dividerLine.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(confirmText);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelText);
        } else {
            // Exactly one text is set: the button without text is hidden, the other shows its
            // text, and the divider is hidden. For example, confirmText "OK" with no cancelText
            // leaves a single OK button.
            if (TextUtils.isEmpty(confirmText)) {
                confirmButton.setVisibility(View.GONE);
            } else {
                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setText(confirmText);
                dividerLine.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(cancelText)) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(cancelText);
                dividerLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from onCreateView after bindViews each time the view is created; subclasses adjust
     * the bound views here.
     */
    protected abstract void setupContent();

    /**
     * Layout inflated once in onCreateView; it must provide the ids bindViews looks up.
     */
    protected abstract int getLayoutId();

    @Override
    public void onClick(View v) {
        // Both buttons land here. The dialog is dismissed before the listener runs, and the
        // listener can tell the buttons apart by the view and the dialogs by the tag.
        dismissSafely();
        ItemClickListener clickListener = builder.getClickListener();
        if (clickListener != null) {
            clickListener.onItemClick(v, getTag());
        }
    }

    public void dismissSafely() {
        // dismiss is called only while the fragment is added and not detached.
        if (!isDetachedOrNotAdded()) {
            dismiss();
        }
    }

    protected boolean isDetachedOrNotAdded() {
        return !isAdded() || isDetached();
    }
}
