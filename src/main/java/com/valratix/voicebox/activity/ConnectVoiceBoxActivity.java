/*
 * Joins the voice box's Wi-Fi network when its button is tapped. The tap shows a LoadingDialog and
 * passes the R.string.voice_box_name network name to a new WifiConnector. Its callback posts
 * message 1, carrying the boolean result, to a WeakHandler, so onMessage handles it. On success
 * the success screen opens; on failure a toast appears, and message 2 follows one second later to
 * open the failed screen. onDestroy clears pending messages and nulls the handler, which the
 * callback checks before sending.
 */
package com.valratix.voicebox.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.valratix.voicebox.R;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.dialog.LoadingDialog;
import com.valratix.voicebox.util.ToastHelper;
import com.valratix.voicebox.util.WeakHandler;
import com.valratix.voicebox.wiaget.WifiConnector;

/**
 * 连接WIFI的管理
 */
public class ConnectVoiceBoxActivity extends BaseActivity
        implements View.OnClickListener,
        WeakHandler.MessageListener {
    private LoadingDialog loadingDialog;
    private Button connectButton;
    /**
     * Messages posted here come back through onMessage on this activity; onDestroy sets the field
     * to null.
     */
    private WeakHandler handler = new WeakHandler(this);

    @Override
    public void onMessage(Message msg) {
        // Message 1 carries the connection result as a Boolean in obj. Message 2 is the delayed
        // follow-up queued by showConnectFailed.
        switch (msg.what) {
            case 1:
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
                // Unboxed from the Boolean that the WifiConnector callback stores for message 1.
                boolean connectResult = (boolean) msg.obj;
                if (connectResult) {//连接成功
                    VoiceBoxConnectSuccessActivity.launch(context);
                } else {//连接失败
                    showConnectFailed(getString(R.string.wifi_connect_failed));
                }
                break;
            case 2:
                // Calls ToastHelper.cancel before opening the failed page, one second after
                // showConnectFailed showed its toast.
                ToastHelper.cancel();
                VoiceBoxConnectFailedActivity.launch(context);
                break;
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ConnectVoiceBoxActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because startSearch shows it without a null check; onDestroy dismisses it
        // only if it is still showing.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_voice_box;
    }

    @Override
    protected void initViews() {
        super.initViews();
        connectButton = findViewById(R.id.box_hear_voice_btn);
        connectButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.box_hear_voice_btn://连接声盒
                startSearch(getString(R.string.wifi_searching_equipment));
                break;
        }
    }

    /**
     * 开始搜索
     */
    private void startSearch(String message) {
        loadingDialog.setMessage(message);
        loadingDialog.show();
        // The dialog stays up until onMessage receives the message 1 result and dismisses it.
        connectWifi(getString(R.string.voice_box_name));
    }

    /**
     * 提示连接失败，稍后跳转到失败页
     */
    private void showConnectFailed(String message) {
        ToastHelper.show(message);
        // The one-second delay leaves the toast visible before message 2 switches screens.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private void connectWifi(String wifiName) {

        WifiConnector.ConnectCallback callback = new WifiConnector.ConnectCallback() {
            @Override
            public void onResult(String ssid, boolean result) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = result;
                // The result can come after onDestroy has released the handler.
                WeakHandler resultHandler = handler;
                if (resultHandler != null) {
                    resultHandler.sendMessage(msg);
                }
            }
        };

        // Each tap builds its own WifiConnector and callback, passing the network name, an empty
        // string and 0.
        new WifiConnector(context, callback).connect(wifiName, "", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all pending messages drops a queued message 2, so the failed page cannot open
        // after this screen is gone. Nulling the field makes late connection results get discarded
        // by the check in onResult.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
