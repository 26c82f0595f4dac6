package com.valratix.voicebox.util;

import android.os.Build;

import com.umeng.analytics.MobclickAgent;
import com.valratix.voicebox.App;

import java.util.HashMap;
import java.util.Map;

public class StatisticsHelper {

    /**
     * Reports the event to analytics with the phone's model and Android version.
     */
    public static void reportEventWithDeviceInfo(String eventId) {
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("android_version", Build.VERSION.RELEASE);
        MobclickAgent.onEvent(App.getInstance(), eventId, deviceInfo);
    }
}
