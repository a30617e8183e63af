/*
 * Static helpers that convert IPv4 addresses, prefix lengths and MAC addresses between byte
 * arrays, 32-bit ints and text. They also check subnet membership against the host's interfaces.
 */
package de.elnerio.discovervpro8;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {

	public static String formatMAC(byte[] mac) {
		return String.format("%02x:%02x:%02x:%02x:%02x:%02x", mac[0] & 255, mac[1] & 255, mac[2] & 255, mac[3] & 255, mac[4] & 255, mac[5] & 255);
	}

	public static String formatIPAddr(byte[] ip, int mask) {
		return String.format("%d.%d.%d.%d/%d", ip[0] & 255, ip[1] & 255, ip[2] & 255, ip[3] & 255, mask);
	}

	public static String formatIPorGWAddr(byte[] ip) {
		return String.format("%d.%d.%d.%d", ip[0] & 255, ip[1] & 255, ip[2] & 255, ip[3] & 255);
	}

	private static final Pattern IP_GW_PATTERN = Pattern.compile("^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$");
	/**
	 * Fills result in place from a dotted quad. The regex limits each part to three digits, so
	 * only the 0 to 255 check can fail. Parts before a failing one are already written, as with
	 * 10.0.0.300.
	 */
	public static boolean parseIPorGW(String text, byte[] result) {
		Matcher m = IP_GW_PATTERN.matcher(text);
		if (m.matches() && m.groupCount() == 4) {
			for (int i = 0; i < 4; ++i) {
				try {
					int tmp = Integer.parseInt(m.group(1 + i));
					if (tmp < 0 || tmp > 255) return false;
					result[i] = (byte)tmp;
				} catch(IllegalArgumentException ex) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Prefix length to mask, for example 24 gives 0xFFFFFF00 and 0 gives 0. Shifted as a long,
	 * since Java masks an int shift count to 5 bits and -1 << 32 would stay -1.
	 */
	public static int computeBitmaskFromNetmask(int mask) {
		return (int) (-1L << (32 - mask));
	}

	/**
	 * For 24, the mask 0xFFFFFF00 is split into 255.255.255.0.
	 */
	public static String formatNetMaskStr(int mask) {
		mask = computeBitmaskFromNetmask(mask);
		return String.format("%d.%d.%d.%d", (mask >> 24) & 255, (mask >> 16) & 255, (mask >> 8) & 255, mask & 255);
	}



	public static int convertIPtoInt(byte[] ip) {
		return ((ip[0] & 255) << 24) | ((ip[1] & 255) << 16) | ((ip[2] & 255) << 8) | (ip[3] & 255);
	}

	public static boolean isReachable(int ip1, int mask, int ip2) {
		return (ip1 & mask) == (ip2 & mask);
	}

	public static boolean isValidHost(int ip, int mask) {
		ip = ip &~ mask;
		return ip != 0 && ip != ~mask;
	}

	/**
	 * Returns true as soon as ip falls in the subnet of any IPv4 address on an up, non-loopback
	 * interface.
	 */
	public static boolean isReachableFromLocalIP(int ip) throws SocketException {
		Enumeration<java.net.NetworkInterface> networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			java.net.NetworkInterface netif = networkInterfaces.nextElement();
			if (!netif.isLoopback() && netif.isUp()) for (InterfaceAddress ifaddr : netif.getInterfaceAddresses())
			{
				InetAddress addr = ifaddr.getAddress();
				if (addr instanceof Inet4Address) {
					int localIP = convertIPtoInt(addr.getAddress());
					int localMask = computeBitmaskFromNetmask(ifaddr.getNetworkPrefixLength());
					if (isReachable(localIP, localMask, ip)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static String fromCString(byte[] arr, int off, int end) throws UnsupportedEncodingException {
		while(end > off && arr[end-1] == 0) end--;
		return new String(arr, off, end - off, "UTF-8");
	}

	private Utils() {}
}
