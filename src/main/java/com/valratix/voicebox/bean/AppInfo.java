package com.valratix.voicebox.bean;

/**
 * The data of the update check's reply, as Gson reads it.
 */
public class AppInfo {
    private int versionCode;
    private boolean forceUpdate;
    private String content;
    private String apkUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getContent() {
        return content;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
