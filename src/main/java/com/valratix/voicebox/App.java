/*
 * Stores the Application object in a static field for getInstance, initializes PrefsHelper with
 * it, then sets up the Umeng SDK with logging turned off and encryption turned on.
 */
package com.valratix.voicebox;

import android.app.Application;

import com.valratix.voicebox.util.PrefsHelper;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns null until onCreate reaches this assignment.
        instance = this;

        PrefsHelper.init(this);

        initUmeng();
    }

    /**
     * 友盟初始化
     */
    private void initUmeng() {
        UMConfigure.init(getApplicationContext(), "YOUR_UMENG_APPKEY", "Common", 1, null);
        UMConfigure.setLogEnabled(false);
        UMConfigure.setEncryptEnabled(true);
    }
}
