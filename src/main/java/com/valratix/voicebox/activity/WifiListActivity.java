/*
 * Lists nearby Wi-Fi networks so the user can pick the one the voice box should join. Once the
 * location permission flow reports a grant, onLocationPermissionGranted checks that Wi-Fi and
 * location are on, reads the scan results, drops the voice box's own network, sorts by signal and
 * binds the list to WifiAdapter; pull-to-refresh rescans into the same list. Tapping a network
 * either refuses a 5 GHz network, moves straight on for security type 0, or asks for a password
 * and joins through WifiConnector, then stores the name and password with PrefsHelper for
 * ConnectVoiceBoxActivity. These paths share the scanResults list, the adapter and selectedResult,
 * and the toolbar's right text opens ManualInputActivity instead.
 */
package com.valratix.voicebox.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valratix.voicebox.R;
import com.valratix.voicebox.adapter.WifiAdapter;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.base.WifiKeys;
import com.valratix.voicebox.util.AppVersionUtil;
import com.valratix.voicebox.util.PrefsHelper;
import com.valratix.voicebox.util.StatisticsHelper;
import com.valratix.voicebox.util.ToastHelper;
import com.valratix.voicebox.dialog.CommonDialogFragment;
import com.valratix.voicebox.dialog.DialogBuilder;
import com.valratix.voicebox.dialog.LoadingDialog;
import com.valratix.voicebox.dialog.WifiInputDialog;
import com.valratix.voicebox.listener.ItemClickListener;
import com.valratix.voicebox.listener.ViewClickListener;
import com.valratix.voicebox.wiaget.CustomDecoration;
import com.valratix.voicebox.wiaget.WifiConnector;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import permissions.dispatcher.PermissionRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiListActivity extends BaseActivity implements View.OnClickListener{
    private XRecyclerView wifiListView;
    private RelativeLayout wifiListLayout;
    private LinearLayout noWifiLayout;

    private WifiManager wifiManager;
    /**
     * The list the adapter shows. scanWifi clears and refills it in place instead of replacing it.
     */
    private List<ScanResult> scanResults;
    private WifiAdapter wifiAdapter;

    private LoadingDialog linkingDialog;
    /**
     * The network tapped last. The failed-connection dialog uses it to reopen the password prompt.
     */
    private ScanResult selectedResult;

    public static void launch(Context context){
        context.startActivity(new Intent(context,WifiListActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Begins the location permission check. Nothing in this class fills the list before
        // onLocationPermissionGranted runs.
        WifiPermissions.checkLocationPermission(this);
        linkingDialog = new LoadingDialog(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifi_list;
    }

    @Override
    protected void initViews() {
        super.initViews();
        setRightTextResId(R.string.wifi_toolbar_right_msg);
        initBackButton();
        wifiListView = findViewById(R.id.wifi_list_rv);
        wifiListLayout = findViewById(R.id.wifi_list_rl);
        noWifiLayout = findViewById(R.id.wifi_list_no_wifi_ll);
        noWifiLayout.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        wifiListView.addItemDecoration(new CustomDecoration(context, DividerItemDecoration.VERTICAL,
                R.drawable.common_line_share, AppVersionUtil.dpToPx(15f)));
        wifiListView.setLayoutManager(layoutManager);
        // Only pull-to-refresh is used, so onLoadMore is left empty.
        wifiListView.setLoadingMoreEnabled(false);      // 关闭加载更多

        wifiListView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator is stopped first, so every branch below leaves it closed.
                wifiListView.refreshComplete();
                // Runs the same Wi-Fi and location checks as onLocationPermissionGranted before rescanning.
                if (!WifiConnector.isWifiEnabled(context)) {
                    ToastHelper.show(R.string.wifi_open_wifi);
                    showEmptyState(true);
                } else if (!WifiConnector.isGpsOrNetworkEnabled(context)) {
                    ToastHelper.show(R.string.wifi_open_gps);
                    showEmptyState(true);
                } else {
                    // scanWifi relies on the list and adapter that onLocationPermissionGranted
                    // created.
                    scanWifi();
                }
            }

            @Override
            public void onLoadMore() {
            }
        });
    }

    @Override
    protected void onRightClick(View view) {
        // Manual entry opens on top of this screen, which stays in the back stack.
        ManualInputActivity.launch(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.wifi_list_no_wifi_ll:
                // Tapping the empty-state view restarts the permission check, which gives the user
                // a way to retry after denying the permission or turning Wi-Fi or location on.
                WifiPermissions.checkLocationPermission(this);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Package-private, so code in the same package can call it. Wi-Fi must be on and location must
     * be enabled before results are read; if either check fails, a toast and the empty view are
     * shown and the method stops.
     */
    void onLocationPermissionGranted() {
        if (!WifiConnector.isWifiEnabled(context)) {
            ToastHelper.show(R.string.wifi_open_wifi);
            showEmptyState(true);
            return;
        } else if (!WifiConnector.isGpsOrNetworkEnabled(context)) {
            ToastHelper.show(R.string.wifi_open_gps);
            showEmptyState(true);
            return;
        }
        scanResults = wifiManager.getScanResults();
        // A null or empty list shows the empty view and leaves any existing adapter untouched.
        if (scanResults == null || scanResults.size() == 0) {
            showEmptyState(true);
        } else {
            removeOwnNetwork();
            sortBySignal(scanResults);
            // The adapter and its click listener are created only once. Later calls hand the new
            // list to setResults and redraw it.
            if (wifiAdapter == null) {
                showEmptyState(false);
                wifiAdapter = new WifiAdapter(this, scanResults);
                wifiListView.setAdapter(wifiAdapter);
                wifiAdapter.setOnItemClickListener(new WifiAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The listener reads the scanResults field at click time, so the position
                        // is looked up in whatever list is current.
                        selectedResult = scanResults.get(position);
                        // 5 GHz networks are refused with a toast.
                        if (WifiConnector.is5GHz(selectedResult.frequency)) {
                            ToastHelper.show(R.string.wifi_nonsupport_5g);
                        } else if (WifiConnector.getSecurityType(selectedResult) == 0) {
                            PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, selectedResult.SSID);
                            PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, "");
                            ConnectVoiceBoxActivity.start(context);
                        } else {
                            // Any pending toast is cancelled before the password dialog appears.
                            ToastHelper.cancel();
                            showPasswordDialog(selectedResult);
                        }
                    }
                });
            } else {
                showEmptyState(false);
                wifiAdapter.setResults(scanResults);
                wifiAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading dialog so it is not left attached to a destroyed window.
        if (linkingDialog != null) {
            linkingDialog.dismiss();
        }
    }

    /**
     * Removes only the first result whose SSID contains the voice_box_name string. The break also
     * ends the for-each right after the removal, so the loop never steps past a change to the list
     * it is iterating.
     */
    private void removeOwnNetwork() {
        for (ScanResult info : scanResults) {
            if (info.SSID.contains(getString(R.string.voice_box_name))) {
                scanResults.remove(info);
                break;
            }
        }
    }

    /**
     * Shows the loading dialog and asks WifiConnector to join using the scan result's own security
     * type. On the main thread, it then either stores the scan's SSID with the password and
     * continues, or logs the failure and shows the failed-connection dialog. It stores result.SSID
     * rather than the ssid passed to the callback, and it never finishes this screen.
     */
    private void connectToWifi(final ScanResult result, final String password) {
        linkingDialog.setMessage(getString(R.string.wifi_link_going));
        linkingDialog.show();
        WifiConnector wifiConnector = new WifiConnector(context, new WifiConnector.ConnectCallback() {
            @Override
            public void onResult(String ssid, final boolean connected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linkingDialog.dismiss();
                        if (connected) {
                            PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, result.SSID);
                            PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, password);
                            ConnectVoiceBoxActivity.start(context);
                        } else {
                            // 连接失败，显示 Dialog
                            StatisticsHelper.reportEventWithDeviceInfo("wifi_connected_failed");
                            showConnectFailedDialog(result.SSID, password);
                        }
                    }
                });
            }
        });
        wifiConnector.connect(result.SSID, password, WifiConnector.getSecurityType(result));
    }

    /**
     * Cancel reopens the password prompt for selectedResult so the user can retype the password.
     * Confirm stores the given ssid and password and continues anyway.
     */
    private void showConnectFailedDialog(final String ssid, final String password) {
        CommonDialogFragment dialogFragment = (CommonDialogFragment)
                CommonDialogFragment.instantiate(context, CommonDialogFragment.class.getName());
        if (dialogFragment != null) {
            dialogFragment.setBuilder(DialogBuilder.create(context)
                    .setCancelable(false).setCanceledOnTouchOutside(false)
                    .setConfirmText(R.string.wifi_continue_next)
                    .setCancelText(R.string.wifi_restart_input)
                    .setContent(getString(R.string.wifi_connect_failed_hint))
                    .setClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, String tag) {
                            switch (view.getId()) {
                                case R.id.cancel_btn:
                                    showPasswordDialog(selectedResult);
                                    break;
                                case R.id.confirm_btn:
                                    PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, ssid);
                                    PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, password);
                                    ConnectVoiceBoxActivity.start(context);
                                    break;
                            }
                        }
                    }));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(dialogFragment, "wifi_connect_failed_tag");
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction.show(dialogFragment);
        }
    }

    /**
     * Password prompt titled with the network's SSID. When the phone is already on Wi-Fi and runs
     * Android M or later, the typed password is stored without being tried; otherwise
     * connectToWifi tries to join first. onViewClick does nothing.
     */
    private void showPasswordDialog(final ScanResult result) {
        WifiInputDialog wifiInputDialog = new WifiInputDialog(context, R.style.AlertDialogFragmentStyleTheme);
        wifiInputDialog.setListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
            }
            @Override
            public void onViewTextClick(View withPasswordView, String wifiPassword) {
                if (WifiConnector.isWifiConnected(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, result.SSID);
                    PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, wifiPassword);
                    ConnectVoiceBoxActivity.start(context);
                }  else {
                    connectToWifi(result, wifiPassword);
                }
            }
        });
        wifiInputDialog.setTitle(result.SSID);
        wifiInputDialog.show();
    }

    /**
     * true shows the empty view and hides the list, and false does the reverse, so the two are
     * never visible together.
     */
    private void showEmptyState(boolean show) {
        if (show) {
            noWifiLayout.setVisibility(View.VISIBLE);
            wifiListLayout.setVisibility(View.GONE);
        } else {
            noWifiLayout.setVisibility(View.GONE);
            wifiListLayout.setVisibility(View.VISIBLE);
        }
    }

    private void scanWifi() {
        // Refills the list in place rather than replacing it, then repeats the filtering and
        // sorting done on the first load.
        scanResults.clear();
        // getScanResults is read right after startScan without waiting, so it returns whatever
        // results the system holds at that moment.
        wifiManager.startScan();
        List<ScanResult> list = wifiManager.getScanResults();
        scanResults.addAll(list);
        removeOwnNetwork();
        sortBySignal(scanResults);
        wifiAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts the strongest signal first. level is in dBm, so for -40 and -70, compare(-70, -40)
     * returns -40 - (-70) = 30 and -70 is placed after -40.
     */
    private void sortBySignal(List<ScanResult> scanResults) {
        Collections.sort(scanResults, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                return compareLevel(lhs, rhs);
            }

            public int compareLevel(ScanResult lhs, ScanResult rhs) {
                int level1 = lhs.level;
                int level2 = rhs.level;
                return level2 - level1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the request code and grant results on to WifiPermissions.
        WifiPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // 针对系统对话框权限的回调
    //
    ////////////////////////////////////////////////////////////////////////////
    void requestWifiPermission(final PermissionRequest request) {
        // Shows an explanation dialog for the given PermissionRequest, where confirm calls proceed
        // on it and cancel calls cancel.
        showPermissionRationale(request);
    }

    private void showPermissionRationale(final PermissionRequest request) {
        showPermissionDialog(request, "wifi_permission_reason_tag");
    }

    /**
     * One dialog serves both the rationale case and the never-ask-again case, told apart by tag,
     * which is also used as the fragment tag. The listener's branches compare the tag handed to
     * onItemClick, which shadows this method's parameter. request is null in the never-ask-again
     * case and is used only under the rationale tag.
     */
    private void showPermissionDialog(final PermissionRequest request, final String tag) {
        CommonDialogFragment dialogFragment = (CommonDialogFragment)
                CommonDialogFragment.instantiate(context, CommonDialogFragment.class.getName());
        if (dialogFragment != null) {
            dialogFragment.setBuilder(DialogBuilder.create(context)
                    .setCancelable(false).setCanceledOnTouchOutside(false)
                    .setConfirmText(R.string.common_setting)
                    .setCancelText(R.string.common_refuse)
                    .setContent(getString(R.string.wifi_permission_reason))
                    .setClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, String tag) {
                            switch (view.getId()) {
                                case R.id.cancel_btn:
                                    // Refusing the rationale cancels the pending request. In both
                                    // cases the empty view is shown so the user can tap it to try
                                    // again.
                                    if (tag.equals("wifi_permission_reason_tag")) {
                                        request.cancel();
                                        showEmptyState(true);
                                    } else if ("wifi_never_permission_reason_tag".equals(tag)) {
                                        showEmptyState(true);
                                    }
                                    break;
                                case R.id.confirm_btn:
                                    if (tag.equals("wifi_permission_reason_tag")) {
                                        request.proceed();
                                    } if ("wifi_never_permission_reason_tag".equals(tag)) {
                                        Intent mIntent = new Intent();
                                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // Gingerbread and later open the app's details page
                                        // through a package URI. Froyo and earlier use the
                                        // settings app's InstalledAppDetails class, with the
                                        // package name passed as an extra.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                                            mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                            mIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO){
                                            mIntent.setAction(Intent.ACTION_VIEW);
                                            mIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                            mIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                                        }
                                        startActivity(mIntent);
                                        // The empty view is shown behind the settings screen, so
                                        // after returning the user can tap it to check the
                                        // permission again.
                                        showEmptyState(true);
                                    }
                                    break;
                            }
                        }
                    }));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(dialogFragment, tag);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction.show(dialogFragment);
        }
    }

    /**
     * 被拒绝时的回调
     */
    void onLocationPermissionDenied() {
        // A denial leaves only the empty view, and tapping it restarts the check.
        showEmptyState(true);
    }

    /**
     * 询问“不再提示”时的回调
     */
    void showNeverAskAgainDialog() {
        // There is no pending request to resume here, so null is passed, and only the
        // never-ask-again branches act.
        showPermissionDialog(null, "wifi_never_permission_reason_tag");
    }
}
