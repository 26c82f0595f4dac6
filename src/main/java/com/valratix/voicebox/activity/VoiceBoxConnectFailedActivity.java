/*
 * Shown when the phone is not on the voice box's own Wi-Fi. The button opens the system Wi-Fi
 * picker. When the user comes back, onResume compares the current SSID with the voice_box_name
 * string and either opens VoiceBoxConnectSuccessActivity or shows a failure toast.
 */
package com.valratix.voicebox.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.valratix.voicebox.R;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.util.ToastHelper;

/**
 * 语音盒连接失败页面
 */
public class VoiceBoxConnectFailedActivity extends BaseActivity implements View.OnClickListener {

    private Button retryButton;

    private WifiManager wifiManager;
    /**
     * Set once the picker has been opened and never reset, so every later resume repeats the
     * check.
     */
    private boolean waitingForWifiSettings = false;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, VoiceBoxConnectFailedActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_box_connect_failed;
    }

    @Override
    protected void initViews() {
        super.initViews();
        retryButton = findViewById(R.id.voice_box_failed_btn);
        retryButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForWifiSettings) {
            checkConnection();
        }
    }

    private void checkConnection() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID returns the name wrapped in double quotes, so the expected value is quoted the
        // same way; a name Box is compared as "Box". A null connection info also counts as not
        // connected.
        String voiceBoxName = "\"" + getString(R.string.voice_box_name) + "\"";
        if (wifiInfo == null || !voiceBoxName.equals(wifiInfo.getSSID())) {
            ToastHelper.show(R.string.voice_box_wifi_connect_failed);
        } else {
            VoiceBoxConnectSuccessActivity.launch(context);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voice_box_failed_btn:
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                // The flag is set when the picker is launched, so the check runs on the resume
                // that follows the user's return.
                waitingForWifiSettings = true;
                break;
        }
    }
}
