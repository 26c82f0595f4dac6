/*
 * Lets the user type a Wi-Fi name and password by hand, then passes them to
 * ConnectVoiceBoxActivity through PrefsHelper under WifiKeys.KEY_WIFI_NAME and KEY_WIFI_PASSWORD.
 * Two text watchers keep the wifiName and wifiPassword fields in step with the edit boxes, and
 * they enable the next button only while the name is non-empty. On click, the name is checked
 * against an ASCII pattern, and a name that fails the check goes through a confirm dialog first.
 * When the phone is already on Wi-Fi and runs Android M or later, the values are stored directly.
 * Otherwise connectWifi joins the network with WifiConnector and stores the values once its
 * callback reports the outcome.
 */
package com.valratix.voicebox.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valratix.voicebox.R;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.base.WifiKeys;
import com.valratix.voicebox.util.PrefsHelper;
import com.valratix.voicebox.util.StatisticsHelper;
import com.valratix.voicebox.dialog.CommonDialogFragment;
import com.valratix.voicebox.dialog.DialogBuilder;
import com.valratix.voicebox.dialog.LoadingDialog;
import com.valratix.voicebox.listener.ItemClickListener;
import com.valratix.voicebox.wiaget.WifiConnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManualInputActivity extends BaseActivity implements View.OnClickListener {
    private EditText wifiNameEdit;
    private EditText wifiPwdEdit;
    private Button nextButton;

    private WifiManager wifiManager;
    private LoadingDialog linkingDialog;

    /**
     * Set by the name watcher on every change of the name box.
     */
    private String wifiName;
    /**
     * Starts as an empty string, so connectWifi treats a password box that was never touched as
     * having no password.
     */
    private String wifiPassword = "";

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ManualInputActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linkingDialog = new LoadingDialog(this);
        wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));

        // Reads the edit fields, so initViews must already have assigned them by this point. The
        // connection info is fetched before the check but is used only when Wi-Fi is connected.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (WifiConnector.isWifiConnected(context)) {
            // Android reports the SSID inside double quotes, so the quotes are stripped. For
            // example, "Home" becomes Home.
            wifiNameEdit.setText(wifiInfo.getSSID().replace("\"", ""));
            // With the name already filled in, the cursor goes straight to the password box.
            wifiPwdEdit.requestFocus();
        } else {
            wifiNameEdit.setText(null);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_manual_input;
    }

    @Override
    protected void initViews() {
        super.initViews();
        wifiNameEdit = findViewById(R.id.wifi_name_et);
        wifiPwdEdit = findViewById(R.id.wifi_pwd_et);
        nextButton = findViewById(R.id.wifi_next_btn);
        nextButton.setOnClickListener(this);
        // One watcher class serves both boxes, and each instance is told apart by the view id it
        // is built with.
        wifiPwdEdit.addTextChangedListener(new WifiTextWatcher(R.id.wifi_pwd_et));
        wifiNameEdit.addTextChangedListener(new WifiTextWatcher(R.id.wifi_name_et));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_next_btn:
                // A valid name goes forward. When the phone is on Wi-Fi and runs Android M or
                // later, nothing is joined here and the values are stored as they are; otherwise
                // connectWifi handles the join.
                if (isWifiNameValid()) {
                    if (WifiConnector.isWifiConnected(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Stores the name with a newline on each side. finish then removes this
                        // screen so that back does not return to it.
                        PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, "\n" + wifiName + "\n");
                        PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, wifiPassword);
                        ConnectVoiceBoxActivity.start(context);
                        finish();
                    } else {
                        connectWifi();
                    }
                } else {
                    // A name with any character outside letters, digits and underscore, such as a
                    // space, ends up here.
                    showChinaDialog();
                }
                break;
        }
    }

    /**
     * Lets the user continue even though the name check failed. Cancel does nothing in the
     * listener, while confirm takes the same two routes as onClick but stores wifiName exactly as
     * typed.
     */
    private void showChinaDialog() {
        CommonDialogFragment dialogFragment = (CommonDialogFragment) CommonDialogFragment.instantiate(context, CommonDialogFragment.class.getName());
        if (dialogFragment != null) {
            dialogFragment.setBuilder(DialogBuilder.create(context).setCancelable(false).setCanceledOnTouchOutside(false)
                    .setConfirmText(R.string.common_continue_affirm_btn_msg)
                    .setCancelText(R.string.common_close)
                    .setContent(getString(R.string.wifi_name_has_china))
                    .setTitle(getString(R.string.wifi_dialog_title_hint))
                    .setClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, String tag) {
                            switch (view.getId()) {
                                case R.id.cancel_btn:
                                    break;
                                case R.id.confirm_btn:
                                    if (WifiConnector.isWifiConnected(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, wifiName);
                                        PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, wifiPassword);
                                        ConnectVoiceBoxActivity.start(context);
                                        finish();
                                    } else {
                                        connectWifi();
                                    }
                                    break;
                            }
                        }
                    }));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(dialogFragment, "check_china_dialog");
            // commitAllowingStateLoss lets the dialog be added even after the activity state has
            // been saved, at the cost of the addition not being kept across state restoration.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction.show(dialogFragment);
        }
    }

    private void connectWifi() {
        // An empty password skips joining the network entirely and moves on with the
        // newline-framed name and an empty password.
        if (TextUtils.isEmpty(wifiPassword)) {
            PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, "\n" + wifiName + "\n");
            PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, wifiPassword);
            ConnectVoiceBoxActivity.start(context);
            finish();
        } else {
            linkingDialog.setMessage(getString(R.string.wifi_link_going));
            linkingDialog.show();
            // The callback is not assumed to arrive on the main thread, so dismissing the dialog
            // and starting the next screen are posted with runOnUiThread.
            WifiConnector wifiConnector = new WifiConnector(context, new WifiConnector.ConnectCallback() {
                @Override
                public void onResult(final String result, final boolean connected) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            linkingDialog.dismiss();
                            if (connected) {
                                // On success, the SSID that WifiConnector reports is stored, not
                                // the typed name.
                                PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, result);
                                PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, wifiPassword);
                                ConnectVoiceBoxActivity.start(context);
                                finish();
                            } else {
                                StatisticsHelper.reportEventWithDeviceInfo("wifi_connected_failed");
                                // On failure, the screen stays open and the user decides what to
                                // do in the dialog.
                                showConnectFailedDialog(result, wifiPassword);
                            }
                        }
                    });
                }
            });
            wifiConnector.connect(wifiName, wifiPassword, TextUtils.isEmpty(wifiPassword) ? 0 : 2);
        }
    }

    /**
     * Offers to continue with the given ssid and password even though joining failed. Unlike the
     * success path, confirming here does not finish this screen, and cancel does nothing in the
     * listener.
     */
    private void showConnectFailedDialog(final String ssid, final String password) {
        CommonDialogFragment dialogFragment = (CommonDialogFragment) CommonDialogFragment.instantiate(context, CommonDialogFragment.class.getName());
        if (dialogFragment != null) {
            dialogFragment.setBuilder(DialogBuilder.create(context).setCancelable(false).setCanceledOnTouchOutside(false)
                    .setConfirmText(R.string.wifi_continue_next)
                    .setCancelText(R.string.wifi_restart_connect)
                    .setContent(getString(R.string.wifi_connect_failed_hint))
                    .setClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, String tag) {
                            switch (view.getId()) {
                                case R.id.cancel_btn:
                                    break;
                                case R.id.confirm_btn:
                                    PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, ssid);
                                    PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, password);
                                    ConnectVoiceBoxActivity.start(context);
                                    break;
                            }
                        }
                    }));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(dialogFragment, "wifi_connect_failed_tag");
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction.show(dialogFragment);
        }
    }

    /**
     * Accepts one or more ASCII letters, digits or underscores and nothing else. For example,
     * Home_24 matches, while Home WiFi and any name with non-ASCII characters do not. matches()
     * requires the whole string to fit the pattern.
     */
    private boolean isWifiNameValid() {
        String expString = "^[0-9a-zA-Z_]{1,}$";
        Pattern pattern = Pattern.compile(expString);
        Matcher matcher = pattern.matcher(wifiName);
        return matcher.matches();
    }

    /**
     * Keeps the button enabled exactly when wifiName is non-empty after the latest name edit, so a
     * null or empty name disables it.
     */
    private void updateNextButtonState() {
        if (TextUtils.isEmpty(wifiName)) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    private class WifiTextWatcher implements TextWatcher {
        private int viewId;

        public WifiTextWatcher(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Only the final text is needed, so the other two callbacks stay empty. A name change also
         * refreshes the button, while a password change only updates the field.
         */
        @Override
        public void afterTextChanged(Editable s) {
            switch (viewId) {
                case R.id.wifi_name_et:
                    wifiName = s.toString();
                    updateNextButtonState();
                    break;
                case R.id.wifi_pwd_et:
                    wifiPassword = s.toString();
                    break;
            }
        }
    }
}
