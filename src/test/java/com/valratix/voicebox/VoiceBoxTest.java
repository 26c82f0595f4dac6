/*
 * Drives the voice-box screens under Robolectric: the search started from ConnectVoiceBoxActivity,
 * the failed screen's network check, and the success screen, which sends the saved home Wi-Fi over
 * UDP. setUp makes the DHCP gateway the loopback address, so a DatagramSocket bound on loopback in
 * receiveConfig can play the box. Joins are finished by WifiSetupTest.completeJoin, which fakes
 * the supplicant broadcast, and the tests use AppLauncher.waitUntil for results that arrive from
 * off the main thread. Started screens are read back from the shadow activity's queue of started
 * intents.
 */
package com.valratix.voicebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.valratix.voicebox.activity.CommonH5Activity;
import com.valratix.voicebox.activity.ConnectVoiceBoxActivity;
import com.valratix.voicebox.activity.MainActivity;
import com.valratix.voicebox.activity.VoiceBoxConnectFailedActivity;
import com.valratix.voicebox.activity.VoiceBoxConnectSuccessActivity;
import com.valratix.voicebox.base.WifiKeys;
import com.valratix.voicebox.udp.UdpConfigSender;
import com.valratix.voicebox.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Joining the voice box, the failed screen and sending it the home Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class VoiceBoxTest {
    /**
     * Shadowed Wi-Fi service of the current test application, fetched again in setUp for each
     * test.
     */
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The phone is on the box's Wi-Fi, whose gateway (the box) is this machine here.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, first byte lowest
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * Pops the next started intent and returns its component's class name; it throws
     * NullPointerException if nothing was started or the intent names only an action, so use it
     * only where a screen start is expected.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Opens the connect screen, taps the hear-voice button and checks that the loading dialog
     * shows the searching text; the search is left running for the caller to complete or let time
     * out.
     */
    private ConnectVoiceBoxActivity tapConnect() {
        ConnectVoiceBoxActivity activity = Robolectric.buildActivity(ConnectVoiceBoxActivity.class).setup().get();
        activity.findViewById(R.id.box_hear_voice_btn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Searching for the voice box…",
                ((TextView) loading.findViewById(R.id.loading_dialog_tv)).getText().toString());
        return activity;
    }

    @Test
    public void joiningTheBoxLeadsToSuccess() {
        wifiManager.addNetwork(new WifiConfiguration()); // a saved network without a name
        ConnectVoiceBoxActivity activity = tapConnect();

        // completeJoin waits until the app enables a network, then reports that network as joined;
        // the enabled configuration must carry the SSID in quotes, the form WifiConfiguration uses
        // for named networks.
        WifiSetupTest.completeJoin(wifiManager);
        AppLauncher.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(VoiceBoxConnectSuccessActivity.class.getName(), startedClass(activity));
        assertEquals("\"VoiceBox\"", shadowOf(wifiManager).getWifiConfiguration(
                shadowOf(wifiManager).getLastEnabledNetwork().first).SSID);
        // The loading dialog has to be dismissed once the search ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notJoiningShowsToastThenFailedScreen() {
        ConnectVoiceBoxActivity activity = tapConnect();

        // No supplicant broadcast comes, so the join times out.
        AppLauncher.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast comes first, and nothing is started yet; the failed screen starts only after a
        // further delay, which the one-second idleFor covers.
        assertEquals("Could not connect to the voice box", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(VoiceBoxConnectFailedActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void leavingDuringTheSearchStartsNothing() {
        // Starts the search, then pauses, stops and destroys the screen before any join result
        // arrives.
        ActivityController<ConnectVoiceBoxActivity> screen = Robolectric.buildActivity(ConnectVoiceBoxActivity.class).setup();
        screen.get().findViewById(R.id.box_hear_voice_btn).performClick();
        screen.pause().stop().destroy();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // An exception on a background thread would not fail the JUnit test, so the default
        // handler collects them for the assertion below; the previous handler is put back in
        // finally so later tests keep it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            WifiSetupTest.completeJoin(wifiManager);
            // The search ends when its receiver is unregistered.
            AppLauncher.waitUntil(() -> !crashes.isEmpty() || shadowOf(RuntimeEnvironment.getApplication())
                    .getRegisteredReceivers().stream().noneMatch(
                            r -> r.intentFilter.hasAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), crashes);
        // Moves the main looper past any delayed start, so a late navigation from the destroyed
        // screen would show up as a started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(screen.get()).peekNextStartedActivity());
    }

    @Test
    public void failedScreenChecksTheBoxNetworkOnReturn() {
        ActivityController<VoiceBoxConnectFailedActivity> controller =
                Robolectric.buildActivity(VoiceBoxConnectFailedActivity.class).setup();
        VoiceBoxConnectFailedActivity activity = controller.get();
        // The retry button opens the system Wi-Fi picker by action, not by component.
        activity.findViewById(R.id.voice_box_failed_btn).performClick();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());

        // pause().resume() stands in for coming back from the picker; an SSID such as VoiceBox_2,
        // which only begins with VoiceBox, is refused with a toast, while the exact name VoiceBox
        // leads to the success screen.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("VoiceBox_2");
        shadowOf(wifiManager).setConnectionInfo(info);
        controller.pause().resume();
        assertEquals("Not connected to the voice box Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(info).setSSID("VoiceBox");
        controller.pause().resume();
        assertEquals(VoiceBoxConnectSuccessActivity.class.getName(), startedClass(activity));
    }

    /**
     * Saves the name and password, then binds the box socket on UdpConfigSender.PORT before
     * building the success screen, so the datagram sent during setup has a listener. receive
     * throws after 5 s with no packet; only the received length is returned.
     */
    private byte[] receiveConfig(String ssid, String password) throws Exception {
        PrefsHelper.putString(WifiKeys.KEY_WIFI_NAME, ssid);
        PrefsHelper.putString(WifiKeys.KEY_WIFI_PASSWORD, password);
        try (DatagramSocket box = new DatagramSocket(UdpConfigSender.PORT, InetAddress.getLoopbackAddress())) {
            box.setSoTimeout(5000);
            Robolectric.buildActivity(VoiceBoxConnectSuccessActivity.class).setup();
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            box.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
    }

    @Test
    public void successScreenSendsSavedWifiToTheBox() throws Exception {
        // The payload is the name, a NUL byte, then the password, with spaces and newlines kept as
        // they are: " \nHome\n" and "pass word " give " \nHome\n\0pass word ".
        assertArrayEquals(" \nHome\n\0pass word ".getBytes(StandardCharsets.UTF_8),
                receiveConfig(" \nHome\n", "pass word "));
    }

    @Test
    public void openNetworkIsSentWithEmptyPassword() throws Exception {
        // With an empty password the NUL is the last byte.
        assertArrayEquals("Cafe\0".getBytes(StandardCharsets.UTF_8), receiveConfig("Cafe", ""));
    }

    @Test
    public void successScreenLeadsToHelpOrBackToMain() {
        VoiceBoxConnectSuccessActivity activity =
                Robolectric.buildActivity(VoiceBoxConnectSuccessActivity.class).setup().get();

        // On the success screen the view with the failed-button id opens the help page in
        // CommonH5Activity, passing the relative url page/index.html.
        activity.findViewById(R.id.voice_box_failed_btn).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonH5Activity.class.getName(), help.getComponent().getClassName());
        assertEquals("page/index.html", help.getStringExtra("key_common_h5_url"));

        // The done button and the toolbar's right text both go back to MainActivity; each click's
        // intent is popped, so each assertion sees its own start.
        for (int id : new int[]{R.id.voice_box_success_btn, R.id.toolbar_right_content_tv}) {
            activity.findViewById(id).performClick();
            assertEquals(MainActivity.class.getName(), startedClass(activity));
        }
        // Back also starts MainActivity and finishes the success screen.
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
    }
}
