/*
 * Holds the texts, listener and flags for a BaseDialogFragment. Each setter returns the same
 * builder so calls can be chained. The fragment reads the values through the getters when it
 * creates its dialog and views, and the stored context only turns string resource ids into text.
 */
package com.valratix.voicebox.dialog;

import android.content.Context;

import com.valratix.voicebox.listener.ItemClickListener;

/**
 * 通用的对话框对话构造器
 */
@SuppressWarnings("unused")
public class DialogBuilder {

    private String title;
    private String content;
    private String confirmText;
    private String cancelText;
    private ItemClickListener clickListener;
    /**
     * Defaults are not cancelable and canceled on outside touch.
     */
    private boolean cancelable = false;
    private boolean canceledOnTouchOutside = true;
    /**
     * Used by the int setters; an id with no matching string resource makes getString throw.
     */
    private Context context;
    /**
     * CommonDialogFragment reads this in setupContent to hide the cancel button and divider after
     * bindViews has laid out the buttons.
     */
    private boolean hideCancel;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * The id is resolved at call time, so the stored value is the text for the context's locale at
     * that moment.
     */
    public DialogBuilder setConfirmText(int resId) {
        return setConfirmText(context.getString(resId));
    }

    public DialogBuilder setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public DialogBuilder setCancelText(int resId) {
        return setCancelText(context.getString(resId));
    }

    public DialogBuilder setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public DialogBuilder setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogBuilder setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
        return this;
    }

    public boolean isHideCancel() {
        return hideCancel;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public String getCancelText() {
        return cancelText;
    }

    /**
     * May be null, in which case BaseDialogFragment's onClick only dismisses.
     */
    public ItemClickListener getClickListener() {
        return clickListener;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }
}
