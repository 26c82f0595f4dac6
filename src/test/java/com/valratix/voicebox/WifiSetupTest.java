/*
 * Exercises the home-network side of setup under Robolectric: WifiListActivity with its
 * location-permission flow, the scan list and what tapping a network does, and
 * ManualInputActivity. setUp gives every test the same starting point: Wi-Fi and GPS on, no Wi-Fi
 * connection, and "none" saved for both name and password, so assertSaved("none", "none") means
 * nothing was saved. Helpers put scan results on the shadow WifiManager, open the list with
 * permissions granted or denied, lay out the RecyclerView so its rows can be read, and find dialog
 * fragments by tag after idling the main looper. completeJoin is package-visible and is also used
 * by VoiceBoxTest to stand in for the system finishing a Wi-Fi join.
 */
package com.valratix.voicebox;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valratix.voicebox.activity.ConnectVoiceBoxActivity;
import com.valratix.voicebox.activity.ManualInputActivity;
import com.valratix.voicebox.activity.WifiListActivity;
import com.valratix.voicebox.base.WifiKeys;
import com.valratix.voicebox.util.PrefsHelper;
import com.valratix.voicebox.wiaget.WifiConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Wi-Fi list, its permission flow, choosing the home network and manual input. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    private Application app;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The Wi-Fi connection starts down, so tapping a secured network goes through a join first
        // unless a test calls setWifiConnected(true).
        setWifiConnected(false);
        // "none" marks both keys as unsaved; every save a test expects must replace it.
        PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, "none");
        PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, "none");
    }

    /**
     * Fills the public fields of a blank ScanResult: level is in dBm, frequency in MHz, and
     * capabilities is the bracketed security string the app reads, such as "[WPA2-PSK-CCMP][ESS]".
     */
    static ScanResult network(String ssid, int level, int frequency, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        result.frequency = frequency;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * Replaces the shadow's scan results with a new mutable list; calling it with no arguments
     * gives an empty scan.
     */
    private void scanResults(ScanResult... results) {
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(results)));
    }

    /**
     * Registers the Wi-Fi NetworkInfo as available in both cases, with CONNECTED or DISCONNECTED
     * state and the connected flag following the argument.
     */
    private void setWifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /**
     * Permissions are set before the screen is built, because opening it without them triggers a
     * request or a rationale dialog, as the permission tests show; setup() runs create, start and
     * resume.
     */
    private WifiListActivity openList(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        }
        return Robolectric.buildActivity(WifiListActivity.class).setup().get();
    }

    /**
     * Both conditions must hold: the no-Wi-Fi view is visible and the list container is gone, not
     * merely hidden.
     */
    private static boolean emptyState(Activity activity) {
        return activity.findViewById(R.id.wifi_list_no_wifi_ll).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.wifi_list_rl).getVisibility() == View.GONE;
    }

    /**
     * Measures and lays out the RecyclerView at a fixed 480 by 800 so that it binds rows as child
     * views; only rows that fit in that area become children, which a few networks do.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.wifi_list_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Collects the name text of each laid-out row in display order, so the list shows the order
     * after sorting and filtering.
     */
    private static List<String> names(Activity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.wifi_name_tv)).getText().toString());
        }
        return names;
    }

    /**
     * Idles the main looper first so that a fragment transaction posted by show() has been
     * committed before the lookup by tag; the result is null when no fragment has that tag.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles after the click so that any dismissal or work posted to the main looper has run before
     * the caller asserts.
     */
    private static void click(DialogFragment dialog, int buttonId) {
        dialog.getView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike the VoiceBoxTest helper, this returns null when nothing was started and the action
     * for an intent with no component, such as the system settings screen.
     */
    private static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction()
                : intent.getComponent().getClassName();
    }

    /**
     * A null default makes a missing key fail the equality checks instead of matching a value.
     */
    private static String saved(String key) {
        return PrefsHelper.getString(key, null);
    }

    private static void assertSaved(String name, String password) {
        assertEquals(name, saved(WifiKeys.KEY_WIFI_NAME));
        assertEquals(password, saved(WifiKeys.KEY_WIFI_PASSWORD));
    }

    /** Plays the phone's part in a join: the supplicant completes on the network just enabled. */
    static void completeJoin(WifiManager wifiManager) {
        // The WifiInfo takes the id of the network the app enabled last, with state COMPLETED, and
        // only then is the state-change broadcast sent, so the connection info is already in place
        // when the broadcast arrives.
        AppLauncher.waitUntil(() -> shadowOf(wifiManager).getLastEnabledNetwork() != null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(shadowOf(wifiManager).getLastEnabledNetwork().first);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
    }

    // Location permission

    @Test
    public void grantedPermissionLoadsTheList() {
        // A single WPA2 network at 2412 MHz, with permission granted, becomes the list's only row.
        scanResults(network("Home", -40, 2412, "[WPA2-PSK-CCMP][ESS]"));
        WifiListActivity activity = openList(true);

        assertEquals(Arrays.asList("Home"), names(activity));
        assertFalse(emptyState(activity));
    }

    @Test
    public void missingPermissionIsRequestedAndDenialShowsEmptyState() {
        WifiListActivity activity = openList(false);

        // The request uses code 0 and asks for fine and then coarse location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Because a rationale is due, the denial is not read as permanent: the empty state shows
        // and no never-ask dialog appears. Compare permanentDenialOffersAppSettings, where no
        // rationale is set.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(emptyState(activity));
        assertNull(dialog(activity, "wifi_never_permission_reason_tag"));

        // Tapping the empty state asks again.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        scanResults(network("Home", -40, 2412, "[ESS]"));
        // Permissions are now granted, so this tap loads the list straight away.
        activity.findViewById(R.id.wifi_list_no_wifi_ll).performClick();
        assertFalse(emptyState(activity));
    }

    @Test
    public void rationaleDialogRequestsOrRefuses() {
        // When a rationale is due, opening the screen shows the reason dialog instead of
        // requesting; confirm sends the request with code 0, and cancel leaves the empty state.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        WifiListActivity activity = openList(false);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        click(dialog(activity, "wifi_permission_reason_tag"), R.id.confirm_btn);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Tapping the empty state brings the reason dialog back, because the rationale is still
        // due.
        activity.findViewById(R.id.wifi_list_no_wifi_ll).performClick();
        click(dialog(activity, "wifi_permission_reason_tag"), R.id.cancel_btn);
        assertTrue(emptyState(activity));
    }

    @Test
    public void permanentDenialOffersAppSettings() {
        WifiListActivity activity = openList(false);
        // A denial with no rationale due is read as never ask again, so the never-ask dialog
        // appears; confirming it opens the details settings screen for this package, and the empty
        // state stays behind it.
        activity.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        click(dialog(activity, "wifi_never_permission_reason_tag"), R.id.confirm_btn);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        assertTrue(emptyState(activity));
    }

    // The list

    @Test
    public void wifiOffOrLocationOffOrNoResultsShowEmptyState() {
        // Three cases in order: Wi-Fi off gives its own toast, location off gives its own toast,
        // and with a location provider on but an empty scan only the empty state shows.
        wifiManager.setWifiEnabled(false);
        assertTrue(emptyState(openList(true)));
        assertEquals("Please turn on Wi-Fi", ShadowToast.getTextOfLatestToast());

        wifiManager.setWifiEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(emptyState(openList(true)));
        assertEquals("Please turn on location", ShadowToast.getTextOfLatestToast());

        // Enabling the network provider is enough for the location check even while GPS stays off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        scanResults();
        assertTrue(emptyState(openList(true)));
    }

    @Test
    public void listIsSortedWithoutTheBoxAndShowsEachNetworksMarks() {
        // VoiceBox_1 is left out even though its -30 is the second strongest level; the rest are
        // sorted by level from strongest: Strong -20, Middle -45, Weak -80.
        scanResults(network("Weak", -80, 2412, "[ESS]"),
                network("VoiceBox_1", -30, 2412, "[ESS]"),
                network("Strong", -20, 5180, "[WPA2-PSK-CCMP][ESS]"),
                network("Middle", -45, 2437, "[WEP][ESS]"));
        WifiListActivity activity = openList(true);

        assertEquals(Arrays.asList("Strong", "Middle", "Weak"), names(activity));
        View strong = list(activity).getChildAt(0);
        View weak = list(activity).getChildAt(2);
        // The type label and lock icon show for Strong (5180 MHz, WPA2) and are gone for Weak
        // (2412 MHz, open); the level icon is level four at -20 and level one at -80.
        assertEquals(View.VISIBLE, strong.findViewById(R.id.wifi_type_tv).getVisibility());
        assertEquals(View.VISIBLE, strong.findViewById(R.id.wifi_encryption_icon_iv).getVisibility());
        assertEquals(View.GONE, weak.findViewById(R.id.wifi_type_tv).getVisibility());
        assertEquals(View.GONE, weak.findViewById(R.id.wifi_encryption_icon_iv).getVisibility());
        assertEquals(R.mipmap.ic_wifi_level_four, shadowOf(
                strong.findViewById(R.id.wifi_level_icon_iv).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_wifi_level_one, shadowOf(
                weak.findViewById(R.id.wifi_level_icon_iv).getBackground()).getCreatedFromResId());

        // Each row gets the divider's white backing under it.
        RecyclerView rows = list(activity);
        List<Integer> lineTops = new ArrayList<>();
        // Records the top of every rectangle the first item decoration draws; each row's bottom
        // must be among them, so a backing starts at each row's bottom edge.
        rows.getItemDecorationAt(0).onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                lineTops.add((int) top);
            }
        }, rows, new RecyclerView.State());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(lineTops.contains(rows.getChildAt(i).getBottom()));
        }
    }

    @Test
    public void pullingDownRescans() {
        scanResults(network("Home", -40, 2412, "[ESS]"));
        WifiListActivity activity = openList(true);
        scanResults(network("Home", -40, 2412, "[ESS]"), network("Cafe", -30, 2412, "[ESS]"));

        // The gesture is down at y 10, a move to 200 and up at 400, a drag of 390 px from near the
        // top; afterwards the list shows the new scan, with Cafe at -30 ahead of Home at -40.
        RecyclerView list = list(activity);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals(Arrays.asList("Cafe", "Home"), names(activity));
    }

    // Choosing a network

    private WifiListActivity listAndTap(ScanResult network) {
        scanResults(network);
        WifiListActivity activity = openList(true);
        // With one scan result, the first laid-out row is that network.
        list(activity).getChildAt(0).performClick();
        return activity;
    }

    @Test
    public void fiveGhzNetworkIsRefused() {
        // A 5180 MHz network is refused with a toast: nothing is saved and no screen starts.
        WifiListActivity activity = listAndTap(network("Fast", -40, 5180, "[ESS]"));

        assertEquals("The voice box cannot use 5 GHz Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertSaved("none", "none");
        assertNull(startedClass(activity));
    }

    @Test
    public void openNetworkIsSavedWithEmptyPassword() {
        // "[ESS]" carries no security tag, so no password dialog appears; the network is saved
        // with an empty password and the connect screen starts.
        WifiListActivity activity = listAndTap(network("Open", -40, 2412, "[ESS]"));

        assertSaved("Open", "");
        assertEquals(ConnectVoiceBoxActivity.class.getName(), startedClass(activity));
    }

    private TextView passwordDialog(WifiListActivity activity, String password) {
        // The dialog's root is reached through its password field; the field is filled, affirm is
        // pressed, and the name view is returned so the caller can check which network the dialog
        // is for.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.wifi_dialog_password_et).getRootView();
        ((EditText) dialog.findViewById(R.id.wifi_dialog_password_et)).setText(password);
        dialog.findViewById(R.id.wifi_dialog_affirm_btn).performClick();
        return dialog.findViewById(R.id.wifi_dialog_wifi_name_tv);
    }

    @Test
    public void securedNetworkAsksForPasswordAndSavesWhenConnected() {
        setWifiConnected(true);
        WifiListActivity activity = listAndTap(network("Home", -40, 2412, "[WPA2-PSK-CCMP][ESS]"));

        // An empty password keeps the dialog open and starts nothing; then, with Wi-Fi connected,
        // "secret" closes it, saves and starts the connect screen without a join.
        assertEquals("Home", passwordDialog(activity, "").getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(startedClass(activity));
        passwordDialog(activity, "secret");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertSaved("Home", "secret");
        assertEquals(ConnectVoiceBoxActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void securedNetworkIsJoinedFirstWithoutWifi() {
        // Wi-Fi is disconnected from setUp, so the app enables the network first; the connect
        // screen is started only after completeJoin, and the enabled configuration carries the
        // quoted SSID.
        WifiListActivity activity = listAndTap(network("Home", -40, 2412, "[WPA2-PSK-CCMP][ESS]"));
        passwordDialog(activity, "secret");

        completeJoin(wifiManager);
        AppLauncher.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ConnectVoiceBoxActivity.class.getName(), startedClass(activity));
        assertSaved("Home", "secret");
        assertEquals("\"Home\"", shadowOf(wifiManager).getWifiConfiguration(
                shadowOf(wifiManager).getLastEnabledNetwork().first).SSID);
    }

    @Test
    public void failedJoinReportsAndOffersToContinueOrRetype() {
        // No supplicant broadcast comes, so the join times out.
        WifiListActivity activity = listAndTap(network("Home", -40, 2412, "[WEP][ESS]"));
        // Once the join times out, the failed-join dialog appears and a log entry starting with
        // onEvent wifi_connected_failed is written under the tag checked below.
        passwordDialog(activity, "secret");

        AppLauncher.waitUntil(() -> dialog(activity, "wifi_connect_failed_tag") != null);
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.startsWith("onEvent wifi_connected_failed")));
        // Cancel reopens the password dialog for the same network and saves nothing; on the second
        // failure, confirm saves the typed values anyway and starts the connect screen.
        click(dialog(activity, "wifi_connect_failed_tag"), R.id.cancel_btn);
        assertEquals("Home", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.wifi_dialog_wifi_name_tv)).getText().toString());
        assertSaved("none", "none");

        passwordDialog(activity, "secret");
        AppLauncher.waitUntil(() -> dialog(activity, "wifi_connect_failed_tag") != null);
        click(dialog(activity, "wifi_connect_failed_tag"), R.id.confirm_btn);
        assertSaved("Home", "secret");
        assertEquals(ConnectVoiceBoxActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void securityTypeAndFiveGhzRules() {
        // A WPA capability counts as 2 even when WEP is also listed, WEP alone is 1, no security
        // tag is 0, and an empty string is -1; 5180 MHz counts as 5 GHz, while 2412 and 4900 do
        // not.
        assertEquals(2, WifiConnector.getSecurityType(network("a", 0, 0, "[WPA-PSK-TKIP][WEP]")));
        assertEquals(1, WifiConnector.getSecurityType(network("a", 0, 0, "[WEP][ESS]")));
        assertEquals(0, WifiConnector.getSecurityType(network("a", 0, 0, "[ESS]")));
        assertEquals(-1, WifiConnector.getSecurityType(network("a", 0, 0, "")));
        assertTrue(WifiConnector.is5GHz(5180));
        assertFalse(WifiConnector.is5GHz(2412));
        assertFalse(WifiConnector.is5GHz(4900));
    }

    // Manual input

    private ManualInputActivity openManualInput(String connectedSsid) {
        // With a name, Wi-Fi is marked connected with that SSID; null leaves it disconnected. An
        // empty list is opened, its toolbar text is tapped, and the intent it starts is passed to
        // AppLauncher.start.
        if (connectedSsid != null) {
            setWifiConnected(true);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(connectedSsid);
            shadowOf(wifiManager).setConnectionInfo(info);
        }
        scanResults();
        WifiListActivity list = openList(true);
        list.findViewById(R.id.toolbar_right_content_tv).performClick();
        return AppLauncher.start(shadowOf(list).getNextStartedActivity());
    }

    private static void type(Activity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.wifi_name_et)).setText(name);
        ((EditText) activity.findViewById(R.id.wifi_pwd_et)).setText(password);
    }

    @Test
    public void manualInputStartsWithConnectedNameAndSavesWrappedName() {
        ManualInputActivity activity = openManualInput("Home");

        assertEquals("Home", ((EditText) activity.findViewById(R.id.wifi_name_et)).getText().toString());
        // The connected name is filled in, focus moves to the password field, and next is enabled;
        // with both fields emptied, next is disabled.
        assertTrue(activity.findViewById(R.id.wifi_pwd_et).hasFocus());
        assertTrue(activity.findViewById(R.id.wifi_next_btn).isEnabled());
        type(activity, "", "");
        assertFalse(activity.findViewById(R.id.wifi_next_btn).isEnabled());

        type(activity, "Home_2", "secret");
        activity.findViewById(R.id.wifi_next_btn).performClick();
        // This path saves the name with a newline on each side, so Home_2 becomes "\nHome_2\n";
        // the screen also finishes.
        assertSaved("\nHome_2\n", "secret");
        assertEquals(ConnectVoiceBoxActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonAsciiNameIsWarnedAboutFirst() {
        ManualInputActivity activity = openManualInput("Home");
        // "My Home" has a space and brings up the check_china_dialog warning before anything is
        // saved; cancel saves nothing, and confirm saves the name with no newlines added.
        type(activity, "My Home", "secret");

        activity.findViewById(R.id.wifi_next_btn).performClick();
        click(dialog(activity, "check_china_dialog"), R.id.cancel_btn);
        assertSaved("none", "none");

        activity.findViewById(R.id.wifi_next_btn).performClick();
        click(dialog(activity, "check_china_dialog"), R.id.confirm_btn);
        assertSaved("My Home", "secret");
        assertEquals(ConnectVoiceBoxActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void asciiNameRule() {
        ManualInputActivity activity = openManualInput(null);
        // A hyphen, an accented letter and CJK characters each bring up the same warning; cancel
        // closes it before the next round so the next click can show it again.
        for (String name : new String[]{"a-b", "Café", "名字"}) {
            type(activity, name, "");
            activity.findViewById(R.id.wifi_next_btn).performClick();
            assertTrue(name, dialog(activity, "check_china_dialog").isAdded());
            click(dialog(activity, "check_china_dialog"), R.id.cancel_btn);
        }
    }

    @Test
    public void manualInputWithoutWifiJoinsFirst() {
        // Without a Wi-Fi connection, an open name with an empty password is saved at once,
        // wrapped in newlines.
        ManualInputActivity activity = openManualInput(null);
        type(activity, "Cafe", "");
        activity.findViewById(R.id.wifi_next_btn).performClick();
        assertSaved("\nCafe\n", "");

        activity = openManualInput(null);
        // With a password, the app tries to join first; after the timeout, confirm on the failed
        // dialog saves the name with no newlines added.
        type(activity, "Home", "secret");
        activity.findViewById(R.id.wifi_next_btn).performClick();
        // A copy that never changes, so the lambda below can capture it.
        ManualInputActivity screen = activity;
        AppLauncher.waitUntil(() -> dialog(screen, "wifi_connect_failed_tag") != null);
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(log -> log.msg.startsWith("onEvent wifi_connected_failed")));
        click(dialog(activity, "wifi_connect_failed_tag"), R.id.confirm_btn);
        assertSaved("Home", "secret");
    }
}
