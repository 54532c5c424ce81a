// Stand-in for an ESP device waiting to be provisioned: it listens on the device port
// (esptouch.devicePort, 18300) and answers an EspTouch datagram with its BSSID and IP address only
// when it carries the Wi-Fi's SSID and password. Close it to switch it off.
package esp;

import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A daemon thread parses each datagram as a length-prefixed SSID, six skipped bytes and a
 * length-prefixed password; on a match, a new socket sends the sender the BSSID bytes followed by
 * the local IP address. close() ends the thread.
 */
public class EspDevice implements Closeable {
    private final byte[] mSsid;
    private final byte[] mPassword;
    private final byte[] mBssid;
    private final DatagramSocket mSocket;

    public EspDevice(String ssid, String password, String bssid) throws IOException {
        mSsid = ssid.getBytes(StandardCharsets.UTF_8);
        mPassword = password.getBytes(StandardCharsets.UTF_8);
        mBssid = TouchNetUtil.parseBssid2bytes(bssid);
        mSocket = new DatagramSocket(null);
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(Integer.getInteger("esptouch.devicePort", 18300)));
        Thread thread = new Thread(this::listen, "EspDevice " + bssid);
        thread.setDaemon(true);
        thread.start();
    }

    private void listen() {
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                mSocket.receive(packet);
                ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                byte[] ssid = new byte[in.get() & 0xff];
                in.get(ssid).position(in.position() + 6);
                byte[] password = new byte[in.get() & 0xff];
                in.get(password);
                if (Arrays.equals(ssid, mSsid) && Arrays.equals(password, mPassword)) {
                    answer(packet.getSocketAddress());
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void answer(SocketAddress task) throws IOException {
        try (DatagramSocket out = new DatagramSocket()) {
            out.connect(task);
            byte[] ip = out.getLocalAddress().getAddress();
            byte[] data = Arrays.copyOf(mBssid, mBssid.length + ip.length);
            System.arraycopy(ip, 0, data, mBssid.length, ip.length);
            out.send(new DatagramPacket(data, data.length));
        }
    }

    @Override
    public void close() {
        mSocket.close();
    }
}
