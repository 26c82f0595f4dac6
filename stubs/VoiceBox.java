/*
 * Stand-in for the voice box, a device that is not rebuilt here. Run it with
 * `java stubs/VoiceBox.java`: it listens on UDP port 8600 (UdpConfigSender.PORT) on this machine and
 * prints the Wi-Fi name and password of each packet, which are the name's UTF-8 bytes, one 0 byte
 * and the password's UTF-8 bytes.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class VoiceBox {
    static final int PORT = 8600;

    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            System.out.println("Voice box listening on UDP port " + PORT);
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                int split = 0;
                while (split < data.length && data[split] != 0) {
                    split++;
                }
                String ssid = new String(data, 0, split, StandardCharsets.UTF_8);
                String password = split < data.length
                        ? new String(data, split + 1, data.length - split - 1, StandardCharsets.UTF_8) : "";
                System.out.println("From " + packet.getAddress().getHostAddress()
                        + ": Wi-Fi name [" + ssid + "] password [" + password + "]");
            }
        }
    }
}
