/*
 * Static, stateless helpers that read Android Wi-Fi state and the machine's network interfaces.
 * They share nothing, and only the two address lookups go through a common search.
 */
package com.fenlerix.esptouch;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Wi-Fi helpers for checkWifi.
 */
public class NetUtils {

    //Wi-Fi 已打开且已连接到网络
    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // getNetworkId is -1 when no network is joined, so an enabled radio that is not associated
        // still gives false. The null check runs before the id is read.
        return wifiManager.isWifiEnabled() && info != null && info.getNetworkId() != -1;
    }

    //去掉 Android 加在 SSID 两边的引号
    public static String getSsidString(WifiInfo info) {
        String ssid = info.getSSID();
        // "\"Home\"" becomes Home. The length check keeps a lone quote character, which both
        // starts and ends with a quote, from reaching substring(1, 0).
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    //WifiInfo.getIpAddress() 的低字节在前
    public static InetAddress getAddress(int ipAddress) {
        // Each shift brings the next byte down, so 0x0100A8C0 gives the bytes C0 A8 00 01 in that
        // order.
        byte[] bytes = {(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16),
                (byte) (ipAddress >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static InetAddress getIPv4Address() {
        return findAddress(Inet4Address.class);
    }

    public static InetAddress getIPv6Address() {
        return findAddress(Inet6Address.class);
    }

    //本机已启用的非回环网卡上的第一个该类地址
    private static InetAddress findAddress(Class<? extends InetAddress> type) {
        try {
            // Interfaces and addresses are walked in enumeration order and the first match wins. A
            // SocketException anywhere ends the search with null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (type.isInstance(address)) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            // no interface can be read
        }
        return null;
    }

    public static boolean is5G(int frequency) {
        // Both bounds are exclusive: 5180 gives true, while 2437 and 4900 give false.
        return frequency > 4900 && frequency < 5900;
    }

    //平台能给出 SSID 原始字节时用它, 否则用 orElse
    public static byte[] getRawSsidBytesOrElse(WifiInfo info, byte[] orElse) {
        // WifiInfo.getWifiSsid exists from API 33. Older platforms, a null WifiSsid and empty
        // bytes all fall back to orElse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            WifiSsid wifiSsid = info.getWifiSsid();
            if (wifiSsid != null && wifiSsid.getBytes().length > 0) {
                return wifiSsid.getBytes();
            }
        }
        return orElse;
    }
}
