/*
 * Each test gets a fresh HTTP server on localhost, port 18089, whose /horn/appUpdateInfo answer is
 * set by the reply and status fields. startMain sets the reply, builds MainActivity and waits
 * until the server has answered and the answer has reached the main thread. The tests then drive
 * the screen with clicks, key events and broadcasts. They read the outcome from views, dialog
 * fragments, toasts, DownloadManager and the next started activity.
 */
package com.valratix.voicebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valratix.voicebox.activity.CommonH5Activity;
import com.valratix.voicebox.activity.MainActivity;
import com.valratix.voicebox.activity.WifiListActivity;
import com.valratix.voicebox.dialog.CommonDialogFragment;
import com.valratix.voicebox.network.ApiException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

/** The update check, the APK download, the help pages and leaving, through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Uses the server's host and port, so the download request's URI can be compared exactly.
     */
    private static final String APK_URL = "http://localhost:18089/voicebox-2.apk";
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads status and reply while the test thread
     * sets them.
     */
    private volatile int status = 200;
    private volatile String reply;
    /**
     * Counted only after a reply is fully written, so a non-zero count means a response has gone
     * out.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // The update server's part, on the manifest's SERVER_URL_NORMAL_BASE.
        server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
        server.createContext("/horn/appUpdateInfo", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only a multipart body with both a platform and a version part gets the set reply.
            // Anything else gets a success 0 reply whose errorMsg would appear as a toast and
            // break the assertions.
            byte[] body = (request.contains("name=\"platform\"") && request.contains("name=\"version\"")
                    ? reply : "{\"success\":0,\"errorMsg\":\"parts missing\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            requests.incrementAndGet();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // stop(0) frees the port at once so the next test can bind it again.
        server.stop(0);
    }

    /**
     * release(2, ...) is newer than the installed version and opens the dialog; release(1, ...)
     * matches it and opens nothing, as the tests below expect.
     */
    private static String release(int versionCode, boolean force) {
        return "{\"success\":1,\"errorMsg\":\"\",\"data\":{\"versionCode\":" + versionCode
                + ",\"content\":\"Faster joining\",\"apkUrl\":\"" + APK_URL + "\",\"forceUpdate\":" + force + "}}";
    }

    private MainActivity startMain(String replyJson) {
        reply = replyJson;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitUntil gives the request up to 300 steps of 30 ms each.
        AppLauncher.waitUntil(() -> requests.get() > 0);
        // The reply is read off the main thread, then handed to it.
        for (int i = 0; i < 10; i++) {
            AppLauncher.step();
        }
        return activity;
    }

    private static CommonDialogFragment updateDialog(MainActivity activity) {
        // Null when no update dialog was shown, or after it was dismissed.
        return (CommonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("update_app_dialog_tag");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionOpensUpdateDialogAndMarksVersion() {
        MainActivity activity = startMain(release(2, false));

        View dialog = updateDialog(activity).getView();
        assertEquals("Faster joining", text(dialog, R.id.alert_dialog_content));
        assertEquals("Download", text(dialog, R.id.confirm_btn));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel_btn).getVisibility());
        TextView version = activity.findViewById(R.id.main_version_tv);
        assertEquals("New version available", version.getText().toString());
        assertEquals(0xFF1D80F6, version.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_version_arrow_iv).getVisibility());

        // Cancel removes the fragment, yet the test expects the version row to reopen the dialog
        // because a newer release was found.
        dialog.findViewById(R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updateDialog(activity));
        activity.findViewById(R.id.main_version_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updateDialog(activity).getDialog().isShowing());
    }

    @Test
    public void sameVersionKeepsCurrentVersionText() {
        MainActivity activity = startMain(release(1, false));

        assertNull(updateDialog(activity));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.main_version_tv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_version_arrow_iv).getVisibility());
        // With no newer version, a row click opens no dialog.
        activity.findViewById(R.id.main_version_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updateDialog(activity));
    }

    @Test
    public void forcedUpdateHidesCancelAndCannotBeCancelled() {
        MainActivity activity = startMain(release(2, true));

        CommonDialogFragment dialog = updateDialog(activity);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.cancel_btn).getVisibility());
        // A forced update can be closed neither by a cancel button nor by back or an outside
        // touch.
        assertFalse(dialog.isCancelable());
    }

    @Test
    public void dialogWithoutButtonTextsShowsDefaultLabels() {
        MainActivity activity = startMain(release(1, false));
        // Shown with no arguments, so it must fall back to its default button texts.
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "plain");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Cancel", text(dialog.getView(), R.id.cancel_btn));
        assertEquals("OK", text(dialog.getView(), R.id.confirm_btn));
    }

    @Test
    public void failedRepliesShowToasts() {
        startMain("{\"success\":0,\"errorMsg\":\"Server busy\"}");
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());

        // A 500 status makes the request fail, and the toast text starts with the exception's
        // class name. requests is reset so startMain waits for this new request.
        status = 500;
        requests.set(0);
        startMain(release(2, false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ApiException.class.getName()));
    }

    @Test
    public void downloadOpensInstallerOnlyForItsOwnDownload() {
        MainActivity activity = startMain(release(2, false));
        // Confirm hands the APK URL to DownloadManager; the test reads back the first queued
        // download.
        updateDialog(activity).getView().findViewById(R.id.confirm_btn).performClick();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(APK_URL, shadowOf(request).getUri().toString());
        // Marked successful so the completion broadcast finds a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        Application app = RuntimeEnvironment.getApplication();
        // Forgets activities started so far, so only the broadcasts' effects are seen.
        shadowOf(app).clearNextStartedActivities();
        // id + 1 belongs to another download, so the receiver must start nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The receiver's own id opens the installer for the downloaded APK.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());
    }

    @Test
    public void helpOpensFlowChartPage() throws Exception {
        MainActivity activity = startMain(release(1, false));
        activity.findViewById(R.id.main_course_tv).performClick();

        // The help link starts CommonH5Activity, built here from the captured intent.
        CommonH5Activity help = AppLauncher.start(shadowOf(activity).getNextStartedActivity());
        assertEquals("Help", text(help.getWindow().getDecorView(), R.id.toolbar_middle_content_tv));
        WebView web = help.findViewById(R.id.common_h5_wv);
        // The page path is loaded relative to the server's base address.
        assertEquals("http://localhost:18089/page/flowChart.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void connectFailedPageOffersWifiList() throws Exception {
        // The extra carries a path relative to the server base; this page gets the Connection
        // failed title and a toolbar button that opens the Wi-Fi list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonH5Activity.class)
                .putExtra("key_common_h5_url", "page/index.html");
        CommonH5Activity page = AppLauncher.start(intent);

        assertEquals("Connection failed", text(page.getWindow().getDecorView(), R.id.toolbar_middle_content_tv));
        WebView web = page.findViewById(R.id.common_h5_wv);
        assertEquals("http://localhost:18089/page/index.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.toolbar_right_content_tv).performClick();
        assertEquals(WifiListActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        MainActivity activity = startMain(release(1, false));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press only warns.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press within two seconds finishes and exits the process; the exit is stopped here.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the test install this manager and later remove it.
            @Override
            public void checkPermission(Permission perm) {
            }

            // Turns System.exit into an exception carrying the status, so the JVM running the
            // tests keeps going.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if the second press did not call System.exit.
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        // finish was called before the exit.
        assertTrue(activity.isFinishing());
    }
}
