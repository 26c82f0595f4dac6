package com.valratix.voicebox.udp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.valratix.voicebox.util.ThreadPools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends the home Wi-Fi's name and password to the voice box in one UDP datagram to PORT. The box
 * is the gateway of the Wi-Fi that the phone is on (the box's own network).
 * <p>
 * Payload: the name's UTF-8 bytes, one 0 byte, then the password's UTF-8 bytes, both exactly as
 * saved (an open network sends an empty password, so the payload ends with the 0 byte).
 */
public class UdpConfigSender {
    public static final int PORT = 8600;
    private static final String TAG = "UdpConfigSender";

    private final Context context;
    private final String ssid;
    private final String password;
    private DatagramSocket socket;

    public UdpConfigSender(Context context, String ssid, String password) {
        this.context = context.getApplicationContext();
        this.ssid = ssid;
        this.password = password;
    }

    /**
     * Opens the socket that sendConfig sends from.
     */
    public void start() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "cannot open the socket", e);
        }
    }

    /**
     * Sends on the shared pool, off the main thread, then closes the socket.
     */
    public void sendConfig() {
        if (socket == null) {
            return;
        }
        ThreadPools.getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] payload = buildPayload(ssid, password);
                    socket.send(new DatagramPacket(payload, payload.length, getGateway(), PORT));
                } catch (IOException e) {
                    Log.e(TAG, "sending the Wi-Fi to the voice box failed", e);
                } finally {
                    socket.close();
                }
            }
        });
    }

    private InetAddress getGateway() throws IOException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiManager.getDhcpInfo().gateway;
        // DhcpInfo keeps the address with its first byte lowest.
        return InetAddress.getByAddress(new byte[]{(byte) gateway, (byte) (gateway >> 8),
                (byte) (gateway >> 16), (byte) (gateway >> 24)});
    }

    static byte[] buildPayload(String ssid, String password) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] key = password.getBytes(StandardCharsets.UTF_8);
        out.write(name, 0, name.length);
        out.write(0);
        out.write(key, 0, key.length);
        return out.toByteArray();
    }
}
