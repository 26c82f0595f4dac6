/*
 * Key strings for a Wi-Fi name and password entry; the fields are not final, so any code can
 * reassign them.
 */
package com.valratix.voicebox.base;

public class WifiKeys {
    public static String KEY_WIFI_NAME = "key_wifi_name";
    public static String KEY_WIFI_PASSWORD= "key_wifi_password";
}
