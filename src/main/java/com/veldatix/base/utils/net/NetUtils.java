/*
 * Reads the device's MAC address from java.net's list of network interfaces, preferring wlan0, and
 * formats it as lower-case hex pairs joined by colons.
 */
package com.veldatix.base.utils.net;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtils {

    /**
     * MAC address of the device's Wi-Fi interface (wlan0, else the first interface that has one), as
     * "aa:bb:cc:dd:ee:ff"; "" when none can be read.
     */
    public static String getLocalMacAddress(Context context) {
        try {
            byte[] mac = null;
            // Interfaces are scanned in list order. wlan0 ends the scan at once; otherwise the
            // first interface with an address is kept as the fallback.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                if (address == null || address.length == 0) {
                    continue;
                }
                if ("wlan0".equals(nif.getName())) {
                    mac = address;
                    break;
                }
                if (mac == null) {
                    mac = address;
                }
            }
            if (mac == null) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                if (text.length() > 0) {
                    text.append(':');
                }
                // %02x prints a Byte unsigned in two digits, so -86 becomes aa and 5 becomes 05.
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
