/*
 * Asks for a Wi-Fi password under a title line. A text watcher copies each edit into the password
 * field and turns the confirm text gray when empty and blue otherwise. With a listener set,
 * confirm passes the password and close notifies the listener. Both then hide the keyboard and
 * dismiss, but confirm with an empty password returns early and keeps the dialog open. The title
 * is applied in onCreate, so setTitle must run before the first show.
 */
package com.valratix.voicebox.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valratix.voicebox.R;
import com.valratix.voicebox.listener.ViewClickListener;
import com.valratix.voicebox.util.InputMethodUtils;

public class WifiInputDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept for string and color resources and for the keyboard helper.
     */
    private Context context;
    private ViewClickListener listener;
    private TextView wifiNameView;
    private EditText passwordEdit;
    private Button closeButton;
    private Button affirmButton;
    private String title;
    /**
     * Mirror of the edit text, updated on each change; null until the first edit.
     */
    private String password;

    public void setListener(ViewClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        // A null or empty title falls back to the hint string. The value is only stored here;
        // showTitle applies it.
        if(TextUtils.isEmpty(title)) {
            this.title = context.getString(R.string.wifi_dialog_title_hint);
        } else {
            this.title = title;
        }
    }

    public WifiInputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wifi_input_dialog);
        setCanceledOnTouchOutside(false);
        initViews();
        // Runs after initViews because showTitle needs wifiNameView bound.
        showTitle();
    }

    private void showTitle() {
        if(!TextUtils.isEmpty(title)) {
            wifiNameView.setText(title);
        }
    }

    private void initViews() {
        wifiNameView = findViewById(R.id.wifi_dialog_wifi_name_tv);
        passwordEdit = findViewById(R.id.wifi_dialog_password_et);
        passwordEdit.addTextChangedListener(new PasswordWatcher(R.id.wifi_dialog_password_et));

        closeButton = findViewById(R.id.wifi_dialog_close_btn);
        closeButton.setOnClickListener(this);
        affirmButton = findViewById(R.id.wifi_dialog_affirm_btn);
        affirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, either button just hides the keyboard and dismisses, even with an
        // empty password.
        if(listener != null) {
            switch (v.getId()) {
                case R.id.wifi_dialog_affirm_btn:
                    if(TextUtils.isEmpty(password)) {
                        // Returning here skips the keyboard hiding and dismiss, so the dialog
                        // stays open until a password is typed.
                        return;
                    }
                    listener.onViewTextClick(v, password);
                    break;
                case R.id.wifi_dialog_close_btn:
                    listener.onViewClick(v);
                    break;
            }
        }
        InputMethodUtils.hideInput(context, passwordEdit);
        dismiss();
    }

    /**
     * Keyed by the id of the field it serves; only the password id has a case, so any other id
     * does nothing.
     */
    private class PasswordWatcher implements TextWatcher {

        private int inputId;

        public PasswordWatcher(int inputId) {
            this.inputId = inputId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (inputId) {
                case R.id.wifi_dialog_password_et:
                    password = s.toString();
                    if (TextUtils.isEmpty(password)) {
                        // Gray when the field is empty, while confirm does nothing; blue once
                        // there is a password to send.
                        affirmButton.setTextColor(context.getResources().getColor(R.color.color_gray_80));
                    } else {
                        affirmButton.setTextColor(context.getResources().getColor(R.color.color_blue_1D80F6));
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
