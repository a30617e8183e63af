package de.elnerio.discovervpro8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Builds discovery responses with the project's TLVWriter and decodes them as NetworkThread does.
 */
public final class Packets {

	static byte[] entry(int type, byte[] value) throws IOException {
		// The value is written into its own writer first and then framed as one entry of the given
		// type.
		TLVWriter v = new TLVWriter();
		v.write(value);
		TLVWriter w = new TLVWriter();
		w.write(v, type);
		return w.toByteArray();
	}

	static VPro8Device decode(byte[]... entries) throws IOException {
		ByteArrayOutputStream pkt = new ByteArrayOutputStream();
		// Byte 2 opens a response, as DeviceStandIn.response() also writes it.
		pkt.write(2);
		for (byte[] e : entries) pkt.write(e);
		return new VPro8Device(pkt.toByteArray(), pkt.size(), InetAddress.getLoopbackAddress());
	}

	/**
	 * A device of the right type whose network 1 has ip/mask, or that has no network when ip is null.
	 */
	public static VPro8Device device(String uuid, String ip, int mask) throws IOException {
		byte[] uuidEntry = entry(VPro8Device.ceTypeDeviceUUID, uuid.getBytes("ASCII"));
		byte[] typeEntry = entry(VPro8Device.ceTypeDeviceType, VPro8Device.TYPE.getBytes("ASCII"));
		if (ip == null) return decode(uuidEntry, typeEntry);
		byte[] addr = entry(VPro8Device.ceTypeIPv4Address, new byte[] { 0, 0, 0, 0, (byte) mask });
		System.arraycopy(InetAddress.getByName(ip).getAddress(), 0, addr, 2, 4);
		// The leading byte stays 0, which is network index 0, read back by getNetworkInterface(0).
		byte[] netif = new byte[1 + addr.length];
		System.arraycopy(addr, 0, netif, 1, addr.length);
		return decode(uuidEntry, typeEntry, entry(VPro8Device.ceTypeNetworkInterface, netif));
	}
}
