package com.valratix.voicebox.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valratix.voicebox.App;

public class MetaDataReader {

    /**
     * A meta-data value of the application in the manifest, or null when it has none.
     */
    public static String getMetaData(String key) {
        App app = App.getInstance();
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
