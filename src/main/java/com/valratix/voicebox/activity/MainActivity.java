/*
 * Home screen that shows the app version, starts network setup, opens the help page and offers app
 * updates. onCreate calls checkVersion, which sends platform "1" and the installed version name as
 * multipart fields. If the server's versionCode is higher, the AppInfo is kept, the update dialog
 * is shown, and the version row becomes a tappable new-version link. Confirming the dialog queues
 * the APK with DownloadManager and registers a DownLoadCompleteReceiver for that download id,
 * replacing any earlier receiver. Back must be pressed twice within two seconds to exit the
 * process.
 */
package com.valratix.voicebox.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valratix.voicebox.R;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.bean.AppInfo;
import com.valratix.voicebox.dialog.CommonDialogFragment;
import com.valratix.voicebox.dialog.DialogBuilder;
import com.valratix.voicebox.listener.ItemClickListener;
import com.valratix.voicebox.network.ApiObserver;
import com.valratix.voicebox.network.RetrofitClient;
import com.valratix.voicebox.receiver.DownLoadCompleteReceiver;
import com.valratix.voicebox.util.AppVersionUtil;
import com.valratix.voicebox.util.ToastHelper;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.RequestBody;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private TextView versionText;
    private ImageView versionArrow;
    private RelativeLayout versionLayout;
    private Button startSettingButton;
    private TextView courseText;

    /**
     * Non-null only after checkVersion found a newer version; until then, tapping the version row
     * does nothing.
     */
    private AppInfo appInfo;
    private CommonDialogFragment updateDialog;
    private DownLoadCompleteReceiver downloadReceiver;

    /**
     * Time in milliseconds of the last Back press that showed the exit hint. It starts at 0, so
     * the first press always shows the hint.
     */
    private long lastBackPressTime;

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkVersion();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        // 版本信息
        versionText = findViewById(R.id.main_version_tv);
        versionArrow = findViewById(R.id.main_version_arrow_iv);
        versionLayout = findViewById(R.id.main_version_rl);
        versionLayout.setOnClickListener(this);

        // 开始配网
        startSettingButton = findViewById(R.id.main_start_setting_btn);
        startSettingButton.setOnClickListener(this);

        // 帮助
        courseText = findViewById(R.id.main_course_tv);
        courseText.setOnClickListener(this);

        // 当前版本
        versionText.setText(String.format(getString(R.string.main_app_version), AppVersionUtil.getVersionName(context)));

        // 初始化数据
        versionArrow.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title://手动输入
                startActivity(new Intent(this, ManualInputActivity.class));
                break;
            case R.id.main_version_rl://版本信息
                if (appInfo != null) {
                    showUpdateDialog(appInfo);
                }
                break;
            case R.id.main_start_setting_btn://开始配网
                WifiListActivity.launch(this);
                break;
            case R.id.main_course_tv://帮助
                CommonH5Activity.start(context, "page/flowChart.html");
                break;
        }
    }

    /**
     * 检查版本
     */
    private void checkVersion() {
        Map<String, String> params = new WeakHashMap<>();
        // The fields go out as multipart form parts built by RetrofitClient.toMultipartMap.
        params.put("platform", "1");
        params.put("version", AppVersionUtil.getVersionName(this));
        Map<String, RequestBody> map = RetrofitClient.toMultipartMap(params);
        subscribe(apiService.getAppUpdateInfo(map), new ApiObserver<AppInfo>() {
            @Override
            public void onResult(AppInfo data, String message) {
                // For example, a server code of 12 against an installed code of 11 shows the
                // dialog, while 11 or lower leaves the version row unchanged.
                if (data.getVersionCode() > AppVersionUtil.getVersionCode(context)) {
                    appInfo = data;
                    showUpdateDialog(data);

                    // The row turns blue and shows its arrow, and the appInfo set above makes
                    // tapping it reopen the dialog.
                    versionText.setText(getString(R.string.main_app_new_version));
                    versionText.setTextColor(getResources().getColor(R.color.color_blue_1D80F6));
                    versionArrow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 升级
     */
    private void showUpdateDialog(final AppInfo data) {
        // A new fragment is created on each call, so every call adds another dialog under the
        // update_app_dialog_tag tag.
        updateDialog = (CommonDialogFragment) CommonDialogFragment
                .instantiate(context, CommonDialogFragment.class.getName());

        if (updateDialog != null) {
            // For a forced update the fragment cannot be cancelled and the builder hides the
            // cancel button, so only the download button remains.
            if (data.isForceUpdate()) {
                updateDialog.setCancelable(false);
            }

            DialogBuilder builder = DialogBuilder.create(context)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setConfirmText(R.string.apk_down)
                    .setCancelText(R.string.common_cancel)
                    .setContent(data.getContent())
                    .setHideCancel(data.isForceUpdate())
                    .setClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, String tag) {
                            switch (view.getId()) {
                                case R.id.cancel_btn:
                                    break;
                                case R.id.confirm_btn:
                                    downloadApk(data.getApkUrl());
                                    break;
                            }
                            // Runs after either button and restores the cancelability that a
                            // forced update turned off.
                            updateDialog.setCancelable(true);
                        }
                    });

            updateDialog.setBuilder(builder);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(updateDialog, "update_app_dialog_tag");
            // commitAllowingStateLoss lets the dialog be added even if the activity state has
            // already been saved, for example when the network reply arrives while the activity is
            // in the background.
            transaction.commitAllowingStateLoss();
            transaction.show(updateDialog);
        }
    }

    /**
     * 下载apk
     *
     * @param url apk的url
     */
    private void downloadApk(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 下载时及下载完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(getString(R.string.common_down));
        request.setDescription(getString(R.string.apk_on_down));

        request.setAllowedOverRoaming(false);//漫游网络是否可以下载

        //设置文件存放路径
        File file = context.getExternalFilesDir("Download/downApp");
        // This is the same path the request targets below, since DIRECTORY_DOWNLOADS is
        // "Download", so any existing entry there is deleted before the download is queued.
        if (file.exists()) {
            file.delete();
        }
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "downApp");

        // enqueue returns an id, and completion broadcasts are matched to this request by that id.
        DownloadManager dm = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // 加入下载队列
        long downloadId = dm.enqueue(request);
        // Registered after enqueue because the receiver is built with the returned id.
        registerDownloadReceiver(downloadId);
    }

    /**
     * 设置一个广播接收者接受下载完成后的处理消息
     */
    private void registerDownloadReceiver(long downloadId) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only one receiver is kept: the previous one is unregistered before a receiver for the
        // new id replaces it, so a second download tracks only the latest id.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = new DownLoadCompleteReceiver(downloadId);
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest receiver can still be registered, because registerDownloadReceiver
        // already removed the earlier ones.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * 退出应用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes to exitOnSecondBack and returns false without calling super, so the default
        // Back handling does not close the screen. Other keys get the normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitOnSecondBack();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 设置返回按钮强制退出应用
     */
    private void exitOnSecondBack() {
        // Example: a first press at time t shows the hint. A second press at t+1500 ms finishes
        // and exits, while a press at t+2500 ms shows the hint again and starts a new two-second
        // window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastHelper.show(R.string.quit_app_hint);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            // Ends the whole process after finishing this activity.
            System.exit(0);
        }
    }
}
