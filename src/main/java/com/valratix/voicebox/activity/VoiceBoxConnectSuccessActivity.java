/*
 * Final setup screen. On creation it reads the Wi-Fi name and password that earlier screens saved
 * through PrefsHelper and sends them with UdpConfigSender. The finish button, the toolbar's right
 * text and the back key all open MainActivity and close this screen, while the help button opens a
 * web page in CommonH5Activity.
 */
package com.valratix.voicebox.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.valratix.voicebox.R;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.base.WifiKeys;
import com.valratix.voicebox.udp.UdpConfigSender;
import com.valratix.voicebox.util.PrefsHelper;

/**
 * 语音盒连接成功页面
 */
public class VoiceBoxConnectSuccessActivity extends BaseActivity implements View.OnClickListener {

    private Button helpButton;
    private Button finishButton;
    private String ssid;
    private String password;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, VoiceBoxConnectSuccessActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to empty strings when the keys were never stored.
        ssid = PrefsHelper.getString(WifiKeys.KEY_WIFI_NAME, "");
        password = PrefsHelper.getString(WifiKeys.KEY_WIFI_PASSWORD, "");
        startUdpConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on every creation of the activity, so a recreated screen sends the configuration again.
     * start is called before sendConfig.
     */
    private void startUdpConfig() {
        UdpConfigSender sender = new UdpConfigSender(context, ssid, password);
        sender.start();
        sender.sendConfig();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_box_connect_success;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setRightTextResId(R.string.common_finish);
        setBackVisible(false);
        helpButton = findViewById(R.id.voice_box_failed_btn);
        helpButton.setOnClickListener(this);
        finishButton = this.findViewById(R.id.voice_box_success_btn);
        finishButton.setOnClickListener(this);
    }

    @Override
    protected void onRightClick(View view) {
        super.onRightClick(view);
        // Routed through onBackPressed so the toolbar action behaves exactly like the back key.
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voice_box_failed_btn:
                // The help button reuses the voice_box_failed_btn id and opens a bundled page path
                // in the web screen.
                CommonH5Activity.start(context, "page/index.html");
                break;
            case R.id.voice_box_success_btn:
                onBackPressed();
                break;
        }
    }

    /**
     * Back never returns to earlier setup screens: it opens MainActivity and finishes this one.
     */
    @Override
    public void onBackPressed() {
        MainActivity.start(context);
        finish();
    }
}
