/*
 * Connection state comes from the ConnectivityManager's active NetworkInfo, which
 * isNetworkConnected and getNetWorkState both read through getActiveNetworkInfo. getIp tries
 * WifiManager first and then scans java.net.NetworkInterface. Errors in the address lookups are
 * logged and turn into "".
 */
package com.zenletra.authclient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Network helpers. Every method accepts a null context (ApplicationRef may not be set yet) and
 * then reports no network, "" for addresses.
 */
public class NetUtil {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * -1 no network, 0 connected other than by Wi-Fi (mobile data), 1 Wi-Fi.
     */
    public static int getNetWorkState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected type other than TYPE_WIFI is reported as 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    /**
     * The Wi-Fi address when Wi-Fi is connected, otherwise the first non-loopback IPv4 address of
     * any interface, or "".
     */
    public static String getIp(Context context) {
        if (context == null) {
            return "";
        }
        try {
            NetworkInfo info = getActiveNetworkInfo(context);
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
                // An address of 0 means Wi-Fi has none yet; the code then falls through to the
                // interface scan.
                if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                    int ip = wifiInfo.getIpAddress();
                    // getIpAddress packs the address lowest byte first: 0x0101A8C0 gives
                    // 192.168.1.1. The & 0xFF after >> 24 drops the sign bits.
                    return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
                }
            }
            // Interfaces and addresses are taken in the order the platform lists them, so the
            // first non-loopback IPv4 address found wins; IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NetUtil", "getIp " + e);
        }
        return "";
    }

    /**
     * The hardware address of wlan0 as "aa:bb:cc:dd:ee:ff", or "" when it cannot be read.
     */
    public static String getWifiMac(Context context) {
        if (context == null) {
            return "";
        }
        try {
            // The interface name is fixed to wlan0. The context is only checked for null and is
            // not otherwise used.
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            byte[] mac = ni != null ? ni.getHardwareAddress() : null;
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // b & 0xFF turns the signed byte into 0-255, so -1 prints as "ff". Locale.US keeps
                // the digits ASCII.
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("NetUtil", "getWifiMac " + e);
        }
        return "";
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null with no context or no ConnectivityManager; callers treat null as no
        // network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
