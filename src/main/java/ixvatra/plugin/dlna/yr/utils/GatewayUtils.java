/*
 * Reads the local interface addresses through java.net.NetworkInterface and files them under fixed
 * keys chosen by interface-name prefix. It also has two string helpers for the results: one strips
 * an IPv6 scope and one takes the last address segment. Any exception during the scan is logged,
 * and the map is returned with whatever it held by then.
 */
package ixvatra.plugin.dlna.yr.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ixvatra.plugin.dlna.general.internal.dradelor.sdk.supoort.plugin.hlog.PluginLogger;

/**
 * 网络地址工具类：读取本机各网卡的 IP 地址
 */
public final class GatewayUtils {
    private static final String TAG = "GatewayUtils";

    private GatewayUtils() {
    }

    /**
     * 读取已启用网卡的地址。Keys: "wlan0" / "wlan0_ipv6" for Wi-Fi (any wlan*), "en0" /
     * "network_name" for the wired interface (eth* or en*), "vpn" for tun*, ppp* or vpn*. Each
     * key keeps the first address found; IPv6 values are as getHostAddress gives them, possibly
     * with a "%scope" suffix. A missing key means no such address.
     *
     * @param context unused; the addresses come from java.net.NetworkInterface
     */
    public static Map<String, String> getIp(Context context) {
        // Filled in interface order; if a later interface throws, the keys found so far are still
        // returned.
        Map<String, String> ips = new HashMap<>();
        try {
            // getNetworkInterfaces returns null when the machine has no interface at all.
            if (NetworkInterface.getNetworkInterfaces() == null) {
                return ips;
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback and down interfaces never contribute an address.
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                String name = ni.getName();
                String ipv4Key;
                String ipv6Key;
                // The prefixes are tested in order, so "wlan1" also maps to the Wi-Fi keys and
                // "en" also catches names such as "enp0s3"; a name like "rmnet0" matches nothing
                // and is skipped.
                if (name.startsWith("wlan")) {
                    ipv4Key = "wlan0";
                    ipv6Key = "wlan0_ipv6";
                } else if (name.startsWith("eth") || name.startsWith("en")) {
                    ipv4Key = "en0";
                    ipv6Key = "network_name";
                } else if (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("vpn")) {
                    ipv4Key = "vpn";
                    // VPN-like interfaces have no IPv6 key, so their IPv6 addresses are dropped.
                    ipv6Key = null;
                } else {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // An address of neither family gets a null key and is ignored.
                    String key = address instanceof Inet4Address ? ipv4Key
                            : address instanceof Inet6Address ? ipv6Key : null;
                    // The first address wins: with two Wi-Fi interfaces, the one listed first
                    // keeps "wlan0", and a second IPv4 address on the same interface is dropped.
                    if (key != null && !ips.containsKey(key)) {
                        ips.put(key, address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            PluginLogger.e(TAG, "getIp error", e);
        }
        return ips;
    }

    /**
     * 去掉 IPv6 地址的 "%scope" 后缀，例如 "fe80::1%wlan0" 得到 "fe80::1"。null 得到 ""。
     */
    public static String getHostIpv6(String ipv6) {
        if (ipv6 == null) {
            return "";
        }
        int scope = ipv6.indexOf('%');
        // Without a '%' the string comes back unchanged.
        return scope < 0 ? ipv6 : ipv6.substring(0, scope);
    }

    /**
     * 取地址最后一段：IPv4 为最后一个数字，例如 "192.168.1.23" 得到 "23"；IPv6 为最后一组，例如
     * "fe80::a1b2" 得到 "a1b2"。null 或 "" 得到 ""。
     */
    public static String extractLastSegment(String ip) {
        if (ip == null || ip.isEmpty()) {
            return "";
        }
        // Any ':' marks IPv6, whose groups are split by ':' rather than '.'.
        char separator = ip.indexOf(':') >= 0 ? ':' : '.';
        // With no separator, lastIndexOf gives -1 and the whole string is returned, so "localhost"
        // stays "localhost"; a trailing separator such as "10.0.0." gives "".
        return ip.substring(ip.lastIndexOf(separator) + 1);
    }
}
