/*
 * Joins a Wi-Fi network from an SSID, password and security type and reports the outcome through
 * ConnectCallback. connect runs on a new thread that requests a scan, turns Wi-Fi on if needed and
 * registers a receiver for supplicant state changes. waitForConnection then adds a configuration
 * built for the type, enables it and waits under a lock for up to seven seconds. The receiver sets
 * the connected flag and signals when the connection reaches COMPLETED on the added network id.
 * Static helpers classify scan results and check Wi-Fi, location and frequency state.
 */
package com.valratix.voicebox.wiaget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valratix.voicebox.util.ThreadPools;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 连接wifi类
 */
@SuppressWarnings("unused")
public class WifiConnector {

    private final Context context;
    /**
     * The receiver signals this and waitForConnection awaits it; both sides hold lock, which also
     * guards isConnected.
     */
    private final Condition connectedCondition;
    private final ReentrantLock lock;
    private final WifiManager wifiManager;
    private final ConnectCallback callback;
    private ThreadPoolExecutor executor;
    /**
     * Id returned by addNetwork for the current attempt; -1 before any attempt, and addNetwork
     * also returns -1 when it fails.
     */
    private int networkId = -1;
    /**
     * Reset to false at the start of each wait and set by the receiver; read after the wait ends
     * to give the result.
     */
    private boolean isConnected = false;
    private StateChangeReceiver stateReceiver;

    public WifiConnector(Context context, ConnectCallback callback) {
        // The receiver outlives the calling screen, so it is registered on the application.
        this.context = context.getApplicationContext();
        this.executor = ThreadPools.getDefaultPool();
        this.lock = new ReentrantLock();
        this.connectedCondition = lock.newCondition();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        stateReceiver = new StateChangeReceiver();
        this.callback = callback;

    }

    /**
     * 连接wifi
     *
     * @param ssid     连接wifi的名称
     * @param password 连接wifi的密码
     * @param wifiType 连接wifi的类型（0-无密码，1-WEP，2-WPA/WPA2）
     */
    public void connect(final String ssid, final String password, final int wifiType) {
        // Each call starts its own thread, but overlapping calls share one receiver, networkId
        // and flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scan is only requested, not awaited; the 200 ms sleep passes regardless of
                // scan progress.
                wifiManager.startScan();
                SystemClock.sleep(200);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                // Registered before the network is enabled, so a COMPLETED broadcast from this
                // attempt is not missed.
                context.registerReceiver(stateReceiver, new IntentFilter(
                        WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                // Blocks this worker thread for up to seven seconds.
                boolean result = waitForConnection(ssid, password, wifiType);
                if (!result) {
                    // The callback runs on this worker thread, not the main thread, so UI work
                    // inside it must be posted.
                    callback.onResult(ssid, false);
                } else {
                    callback.onResult(ssid, true);
                }
                // Unregistered only after the callback returns, so a slow callback keeps the
                // receiver registered longer.
                context.unregisterReceiver(stateReceiver);
            }
        }).start();
    }

    /**
     * Returns false at once when enableNetwork refuses. Otherwise it waits for a signal or the
     * timeout and returns whatever the receiver set, which stays false on a timeout with no
     * COMPLETED state.
     */
    private boolean waitForConnection(String ssid, String password, int type) {
        WifiConfiguration configuration = buildConfiguration(ssid, password, type);
        // Stored before the lock is taken; the receiver compares the device's current network id
        // against it.
        networkId = wifiManager.addNetwork(configuration);
        lock.lock();
        // Cleared under the lock before enabling, so the flag only reflects states the receiver
        // sees from here on.
        isConnected = false;
        // Passing true disables the other configured networks so the device attaches to this one.
        boolean isEnabled = wifiManager.enableNetwork(networkId, true);
        if (!isEnabled) {
            // Released here because the wait below, and the unlock after it, are not reached on
            // this path.
            lock.unlock();
            return false;
        }
        try {
            //阻塞7秒，确保wifi能正常连接
            connectedCondition.await(7, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // await takes the lock back before returning, so it is held here after a signal, a timeout
        // or an interrupt.
        lock.unlock();
        return isConnected;
    }

    /**
     * 根据ssid和密码生成一个WifiConfiguration
     */
    private WifiConfiguration buildConfiguration(String ssid, String password, int wifiType) {
        // Quotes the SSID and removes any saved entry for it, then fills key fields by type: 1 is
        // WEP, 2 is WPA/WPA2 with TKIP and CCMP, and any other value is open.
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        // The quotes make the platform read the SSID as text, so Office becomes "Office".
        wifiConfiguration.SSID = "\"" + ssid + "\"";

        WifiConfiguration config = findConfiguration(ssid);
        // A saved entry with the same SSID is removed first so that addNetwork creates a fresh one
        // with these credentials.
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
        }
        if (1 == wifiType) {
            //先判断是否是wep密码 wifiType=1
            wifiConfiguration.hiddenSSID = true;
            // A quoted key is read as ASCII text rather than hex.
            wifiConfiguration.wepKeys[0] = "\"" + password + "\"";
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.wepTxKeyIndex = 0;
        } else if (2 == wifiType) {
            //满足wifiType==2时，WPA/WPA2的连接
            wifiConfiguration.preSharedKey = "\"" + password + "\"";
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        } else {
            //如果不是wep也不是wpa，那么该网络链接是无密码的
            wifiConfiguration.wepKeys[0] = "\"" + "\"";
            // Key management NONE with an empty quoted WEP key gives an open network. The -1 from
            // getSecurityType also lands here.
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        return wifiConfiguration;
    }

    /**
     * 根据扫描结果返回当前的加密
     *
     * @param result WiFi ScanResult
     * @return 2 WPA/WPA2 1 WEP 0 无安全加密 -1 无法判断
     */
    public static int getSecurityType(ScanResult result) {
        int type = -1;
        // A null result or empty capabilities gives -1.
        if (result == null || TextUtils.isEmpty(result.capabilities)) {
            return type;
        }
        String capabilities = result.capabilities;
        // WPA is checked first, so capabilities listing both, such as [WPA2-PSK-CCMP][WEP], give
        // 2.
        if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
            type = 2;
        } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
            type = 1;
        } else {
            type = 0;
        }
        return type;
    }

    /**
     * 根据所给的ssid在wifimanage中找出匹配的WifiConfiguration
     *
     * @param ssid 待匹配的ssid
     * @return 与所给ssid匹配的WifiConfiguration
     */
    private WifiConfiguration findConfiguration(String ssid) {
        // Returns the first saved entry whose quoted SSID equals the quoted argument, or null. The
        // list is null while Wi-Fi is still coming up, and an entry's SSID can be null.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null) {
            return null;
        }
        for (WifiConfiguration config : configurations) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Runs on the main thread and takes the shared lock. It signals only when the current network
     * id equals networkId and the supplicant state is COMPLETED.
     */
    private class StateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                lock.lock();
                Log.e("WifiConnector", "onReceive:mIsConnnected " + isConnected);
                Log.e("WifiConnector", "mNetworkID:2 " + networkId);
                WifiInfo info = wifiManager.getConnectionInfo();
                Log.e("WifiConnector", "getNetworkId " + networkId);
                // The id check ignores COMPLETED states reported for any other network.
                if (info.getNetworkId() == networkId && info.getSupplicantState() == SupplicantState.COMPLETED) {
                    isConnected = true;
                    // Wakes the worker in waitForConnection, which resumes once this receiver
                    // unlocks.
                    connectedCondition.signalAll();
                    Log.e("WifiConnector", "onReceive:mIsConnnected middle " + isConnected);
                }
                Log.e("WifiConnector", "onReceive:mIsConnnected end " + isConnected);
                lock.unlock();
            }
        }
    }

    /**
     * 所给的频率是否属于5GHz频段
     *
     * @param frequency wifi频率（MHz）
     * @return true属于5GHz频段，否则不属于
     */
    public static boolean is5GHz(int frequency) {
        // Open range: 5180 gives true, while 2412 and 5900 give false.
        return frequency > 4900 && frequency < 5900;
    }

    public static boolean isGpsOrNetworkEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 获取GPS是否打开
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 获取网络状态是否打开
        boolean isNetEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either the GPS or the network location provider is on.
        return isGpsEnabled || isNetEnabled;
    }


    /**
     * 判断WIFI是否处于连接状态
     *
     * @param context 上下文对象
     * @return true: 是, false: 否.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True only when Wi-Fi is connected, not merely available or connecting.
        return wifiNetworkInfo.isConnected();
    }

    public static boolean isWifiEnabled(Context context) {
        // Looks the service up through the application context, as the constructor does.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Called once per connect call, on that call's worker thread.
     */
    public interface ConnectCallback {
        /**
         * 回调连接结果
         *
         * @param ssid     连接过的wifi名称
         * @param connected 连接结果
         */
        void onResult(String ssid, boolean connected);
    }
}
