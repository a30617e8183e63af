/*
 * Represents one device decoded from a discovery response. The constructor walks the TLV entries
 * after the opcode byte and stores the UUID and the description. Network interfaces go to the slot
 * given by their own index byte, and software versions go to the partition given in their first
 * byte. It throws if a device type entry differs from TYPE or any entry is malformed. Equality,
 * hashing and ordering use only the UUID, so repeated responses from one device compare equal.
 */
package de.elnerio.discovervpro8;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

public final class VPro8Device implements Comparable<VPro8Device> {

	final static public int ceTypeDeviceUUID = 0;
	final static public int ceTypeNetworkInterface = 1;
	final static public int ceTypeEthernetMacAddress = 2;
	final static public int ceTypeIPv4Address = 3;
	final static public int ceTypeIPv4GatewayAddress = 4;
	final static public int ceTypeSoftwareVersion = 5;
	final static public int ceTypeDeviceDescription = 6;
	final static public int ceTypeDeviceType = 7;
	final static public int PART_FLAG_ERROR = 128;
	final static public int PART_FLAG_ACTIVE = 64;
	final static public String TYPE = "986/01";

	private final InetAddress recvFrom;
	private String UUID;
	private NetworkInterface[] netifs;
	private byte[][] versions;
	private String deviceDesc;


	VPro8Device(byte[] discoveryPacket, int length, InetAddress recvFrom) throws IOException {
		this.recvFrom = recvFrom;
		// Starts with two interface slots and three version slots. Both arrays grow when an entry
		// names a higher index, so index 5 grows netifs to six slots, and unfilled slots stay
		// null.
		this.netifs = new NetworkInterface[2];
		this.versions = new byte[3][];

		// skip the opcode byte
		TLVParser parser = new TLVParser(discoveryPacket, 1, length);
		while (parser.getRemaining() >= 2) {
			TLVParser p = parser.readTLV();
			switch (p.getType()) {
				case ceTypeDeviceUUID: //UUID
					UUID = p.readAsASCII();
					break;
				case ceTypeNetworkInterface: //netif
					NetworkInterface netif = new NetworkInterface(p);
					if (netif.getIndex() >= netifs.length) {
						netifs = Arrays.copyOf(netifs, netif.getIndex() + 1);
					}
					netifs[netif.getIndex()] = netif;
					break;
				case ceTypeSoftwareVersion: //version
				{
					if (p.getRemaining() < 1) throw new EOFException();
					byte[] version = p.readAll();
					// low nibble of the first byte is the partition, the rest are flags
					int partition = version[0] & 15;
					if (partition >= versions.length) {
						versions = Arrays.copyOf(versions, partition + 1);
					}
					versions[partition] = version;
					break;
				}
				case ceTypeDeviceDescription: //desc
					deviceDesc = p.readAsASCII();
					break;
				case ceTypeDeviceType: //type
				{
					String deviceType = p.readAsASCII();
					// A device type entry is optional, but when present any value other than TYPE
					// rejects the whole packet.
					if (!TYPE.equals(deviceType)) throw new IOException("Mismatched device Type");
					break;
				}
				default:
					System.out.println("Ignoring entry " + p.getType() + " with length " + p.getRemaining());
			}
		}
		parser.ensureEnd();
	}

	public InetAddress getRecvFrom() {
		return recvFrom;
	}

	@Override
	public int hashCode() {
		return UUID.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof VPro8Device) {
			VPro8Device other = (VPro8Device) obj;
			return this.UUID.equals(other.UUID);
		}
		return false;
	}

	@Override
	public int compareTo(VPro8Device other) {
		return UUID.compareTo(other.UUID);
	}


	/**
	 * -1 wenn nicht gefunden
	 */
	public int getPartitionFlag(int idx) {
		if (idx < 0 || idx >= versions.length) return -1;
		byte[] version = versions[idx];
		if (version == null) return -1;
		return version[0] & 0xff;
	}

	/**
	 * Joins the bytes after the flag byte with dots; an entry with only that byte gives an empty
	 * string.
	 */
	public String getPartitionVersion(int idx) {
		if (idx < 0 || idx >= versions.length) return "";
		byte[] version = versions[idx];
		if (version == null) return "";
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i < version.length; ++i) {
			if (i > 1) sb.append('.');
			sb.append(version[i] & 0xff);
		}
		return sb.toString();
	}

	public String getUUID() {
		if (UUID != null) return UUID;
		else return "";
	}

	public String getDeviceDesc() {
		if (deviceDesc != null) return deviceDesc;
		else return "";
	}

	/**
	 * The list has one element per slot, including null slots for indexes that no entry filled.
	 */
	public Iterable<NetworkInterface> getNetworkInterfaces() {
		return Arrays.asList(netifs);
	}

	public NetworkInterface getNetworkInterface(int idx) {
		if (idx >= 0 && idx < netifs.length) return netifs[idx];
		else return null;
	}

	/**
	 * An interface missing at idx sorts before a present one; otherwise the order is by IPv4
	 * address, then by prefix length.
	 */
	public int compareIPaddr(int idx, VPro8Device other) {
		NetworkInterface thisNI = this.getNetworkInterface(idx);
		NetworkInterface otherNI = other.getNetworkInterface(idx);
		if (thisNI == null) {
			return otherNI == null ? 0 : -1;
		} else if (otherNI == null) {
			return 1;
		} else {
			return thisNI.compareTo(otherNI);
		}
	}

	public boolean hasSameIPaddr(byte[] ip) {
		for(NetworkInterface ni : netifs) {
			if (ni != null) {
				if (ni.hasSameIPaddr(ip)) return true;
			}
		}
		return false;
	}

}
