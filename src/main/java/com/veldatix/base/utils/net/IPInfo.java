/*
 * Finds the first up, non-loopback IPv4 address across the machine's network interfaces and
 * returns it in a simple holder with the interface display name, dotted address, dotted subnet
 * mask and broadcast address. The mask is built from the interface's prefix length. The broadcast
 * address is taken from the interface when it reports one, and otherwise computed from the address
 * and mask. A helper also computes the subnet address with a byte-wise AND. Failures are logged
 * and give null or an empty string instead of throwing.
 */
package com.veldatix.base.utils.net;

import com.veldatix.base.utils.log.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

public class IPInfo {

    // 设备网卡名
    public String name;

    // IP
    public String ip;

    // 子网掩码
    public String mask;

    // 广播地址
    public String broadcast;

    // 获取IPv4有效的IP及CIDR信息
    public static IPInfo getLocalIpInfo() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                // Interfaces that are down are skipped, so their addresses can never be returned.
                if (!nif.isUp()) {
                    continue;
                }

                String displayName = nif.getDisplayName();
                List<InterfaceAddress> ifaddresses = nif.getInterfaceAddresses();
                for (InterfaceAddress ifa : ifaddresses) {
                    InetAddress adr = ifa.getAddress();
                    // The method returns on the first address that passes the IPv4 test, so later
                    // addresses and interfaces are never examined.
                    String ip = adr.getHostAddress();

                    //IPv4
                    if (adr instanceof Inet4Address && !adr.isLoopbackAddress() && !ip.contains(":")) {
                        // 子网掩码
                        String mask = calcMaskByPrefixLength(ifa.getNetworkPrefixLength());

                        // 广播地址
                        InetAddress broadcast = ifa.getBroadcast();
                        String bcast = null;
                        if(broadcast != null) {
                            bcast = broadcast.getHostAddress();
                        } else {
                            bcast = calcBroadcastAddress(ip, mask);
                        }


                        IPInfo info = new IPInfo();
                        info.name = displayName;
                        info.ip = ip;
                        info.mask = mask;
                        info.broadcast = bcast;
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a SocketException from isUp, is logged, and the method falls
            // through to return null.
            Log.w(e);
        }

        // 未找到IP地址
        return null;
    }

    // 根据网络前缀长度计算子网掩码
    public static String calcMaskByPrefixLength(int length) {
        // The left shift clears the host bits; for example, a length of 24 gives -1 << 8 =
        // 0xFFFFFF00, which becomes 255.255.255.0.
        int mask = -1 << (32 - length);
        int partsNum = 4;
        int bitsOfPart = 8;
        int[] maskParts = new int[partsNum];
        for (int i = 0; i < partsNum; i++) {
            // Octets are read from the least significant end and stored from the right, so index 0
            // holds the top octet.
            maskParts[partsNum - 1 - i] = (mask >> (i * bitsOfPart)) & 0xff;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(maskParts[0]);
        for (int i = 1; i < partsNum; i++) {
            sb.append(".").append(maskParts[i]);
        }
        return sb.toString();
    }

    // 计算子网地址
    public static String calcSubnetAddress(String address, String mask) {
        StringBuilder sb = new StringBuilder();
        try {
            // If either string cannot be parsed, the exception is logged and the builder is
            // returned empty.
            InetAddress localAddress = InetAddress.getByName(address);
            InetAddress maskAddress = InetAddress.getByName(mask);
            byte[] addressBytes = localAddress.getAddress();
            byte[] maskBytes = maskAddress.getAddress();
            int partsNum = addressBytes.length;
            int[] maskParts = new int[partsNum];
            for (int i = 0; i < partsNum; i++) {
                maskParts[i] = (addressBytes[i] & maskBytes[i]) & 0xff;
            }
            sb.append(maskParts[0]);
            for (int i = 1; i < partsNum; i++) {
                sb.append(".").append(maskParts[i]);
            }
        } catch (UnknownHostException e) {
            Log.w(e);
        }
        return sb.toString();
    }

    // 计算广播地址
    public static String calcBroadcastAddress(String address, String mask) {
        StringBuilder sb = new StringBuilder();
        try {
            InetAddress localAddress = InetAddress.getByName(address);
            InetAddress maskAddress = InetAddress.getByName(mask);
            byte[] addressBytes = localAddress.getAddress();
            byte[] maskBytes = maskAddress.getAddress();
            int partsNum = addressBytes.length;
            int[] maskParts = new int[partsNum];
            for (int i = 0; i < partsNum; i++) {
                // & binds tighter than |, so the network bits are kept and the inverted mask then
                // sets every host bit to 1.
                maskParts[i] = (addressBytes[i] & maskBytes[i] | (~maskBytes[i])) & 0xff;
            }
            sb.append(maskParts[0]);
            for (int i = 1; i < partsNum; i++) {
                sb.append(".").append(maskParts[i]);
            }
        } catch (UnknownHostException e) {
            Log.w(e);
        }
        return sb.toString();
    }

}
