package com.valratix.voicebox.dialog;

import android.text.TextUtils;
import android.view.View;

import com.valratix.voicebox.R;

public class CommonDialogFragment extends BaseDialogFragment {

    /**
     * Runs after bindViews, so a set confirm text replaces the one bindViews set, and hideCancel
     * can still hide cancel and divider.
     */
    @Override
    protected void setupContent() {
        boolean hideCancel = builder.isHideCancel();
        if (!TextUtils.isEmpty(builder.getConfirmText())) {
            confirmButton.setText(builder.getConfirmText());
        }
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_alert_dialog;
    }
}
