package de.elnerio.discovervpro8;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One interface entry of a discovery packet: a leading index byte followed by nested TLV entries;
 * absent entries leave their field null. Ordered by IPv4 address, then mask.
 */
public class NetworkInterface implements Comparable<NetworkInterface> {

	private final int index;
	/**
	 * null if unspecified
	 */
	private byte[] macAddr;
	/**
	 * null if unspecified
	 */
	private byte[] ip4Addr;
	/**
	 * Number of one-bits in the network mask.
	 */
	private int ip4Mask;
	/**
	 * null if unspecified
	 */
	private byte[] gw4Addr;

	public NetworkInterface(TLVParser parser) throws IOException {
		// The index is the first byte, read before any TLV, so an empty payload throws
		// EOFException.
		this.index = parser.read();
		// Fewer than two bytes cannot hold a TLV header; any such trailing byte makes ensureEnd
		// below throw.
		while (parser.getRemaining() >= 2) {
			TLVParser p = parser.readTLV();
			switch(p.getType()) {
				case VPro8Device.ceTypeEthernetMacAddress: // macAddr
					macAddr = p.readBytes(6);
					p.ensureEnd();
					break;
				case VPro8Device.ceTypeIPv4Address: //ip4Addr
					ip4Addr = p.readBytes(4);
					// The mask byte follows the four address bytes inside the same entry, so the
					// entry is exactly 5 bytes long.
					ip4Mask = p.read();
					p.ensureEnd();
					break;
				case VPro8Device.ceTypeIPv4GatewayAddress: //gw4Addr
					gw4Addr = p.readBytes(4);
					p.ensureEnd();
					break;
				default:
					System.out.println("Ignoring entry " + p.getType() + " with length " + p.getRemaining());
			}
		}
		parser.ensureEnd();
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Returns the IP address for the network interface, or null if unspecified.
	 */
	public InetAddress getInetAddr() throws UnknownHostException {
		if (ip4Addr != null) return Inet4Address.getByAddress(ip4Addr);
		else return null;
	}

	/**
	 * Returns the 32-Bit-IP address.
	 */
	public int getIpAsInt() {
		if (ip4Addr != null) return Utils.convertIPtoInt(ip4Addr);
		else return 0;
	}


	/**
	 * Gibt die IP-Adresse und Netzmaske in Punkt-, bzw. CIDR-Notation zurück.
	 */
	public String getIpAddr() {
		if (ip4Addr != null) return Utils.formatIPAddr(ip4Addr, ip4Mask);
		else return "";
	}

	public String getIpAddrNoMask() {
		if (ip4Addr != null) return Utils.formatIPorGWAddr(ip4Addr);
		else return "";
	}

	public String getGatewayAddr() {
		if (gw4Addr != null) return Utils.formatIPorGWAddr(gw4Addr);
		else return "";
	}

	/**
	 * Returns the numbers of 1-bits in the network mask.
	 * Returns -1 if no value present.
	 */
	public int getNetMask() {
		// Tied to ip4Addr rather than ip4Mask, since a mask of 0 is a valid prefix length.
		if (ip4Addr != null) return ip4Mask;
		else return -1;
	}

	/**
	 * Returns the network mask in dotted-decimal-notation.
	 */
	public String getNetMaskStr() {
		if (ip4Addr != null) return Utils.formatNetMaskStr(ip4Mask);
		else return "";
	}

	/**
	 * Returns the MAC address in two-hex-digits-notation.
	 */
	public String getMacAddr() {
		if (macAddr != null) return Utils.formatMAC(macAddr);
		else return "";
	}


	public boolean hasSameIPaddr(byte[] ip) {
		if (ip4Addr == null) return false;
		else for (int i = 0; i < 4; ++i) {
			// The ip array must have at least 4 elements; only the first 4 are compared.
			if (ip4Addr[i] != ip[i]) return false;
		}
		return true;
	}

	@Override
	public int compareTo(NetworkInterface o) {
		// Interfaces without an address sort before those with one.
		if (this.ip4Addr == null) {
			return o.ip4Addr == null ? 0 : -1;
		} else if (o.ip4Addr == null) {
			return 1;
		} else {
			for (int i = 0; i < 4; ++i) {
				// Masking with 255 compares octets unsigned, so 200 sorts after 10 although the
				// signed byte is negative.
				int diff = (this.ip4Addr[i] & 255) - (o.ip4Addr[i] & 255);
				if (diff != 0) return diff;
			}
			// Same address: the shorter prefix sorts first.
			return this.ip4Mask - o.ip4Mask;
		}
	}

}
