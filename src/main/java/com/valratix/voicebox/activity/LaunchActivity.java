/*
 * Splash screen that posts message 0 to a WeakHandler 1.5 seconds after onCreate. onMessage then
 * starts MainActivity and finishes this screen, so Back does not return to it. onDestroy removes
 * the pending message, so leaving early does not open MainActivity.
 */
package com.valratix.voicebox.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;

import com.valratix.voicebox.R;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.util.WeakHandler;

/**
 * App启动页
 */
public class LaunchActivity extends BaseActivity implements WeakHandler.MessageListener {
    private WeakHandler handler = new WeakHandler(this);

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 0:
                MainActivity.start(context);
                // Finishing here removes the splash screen from the back stack.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.sendEmptyMessageDelayed(0, 1500);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launch;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
