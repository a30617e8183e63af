package de.elnerio.discovervpro8;

import static de.elnerio.discovervpro8.Packets.decode;
import static de.elnerio.discovervpro8.Packets.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * The decoding rules that discovery rests on.
 */
public class VPro8DeviceTest {

	/**
	 * Raw entry: header byte 0 is type 0, then length 2, then the value "u1".
	 */
	private static final byte[] UUID = { 0, 2, 'u', '1' };
	/**
	 * 14 is type 7 shifted left by one, then length 6 for "986/01".
	 */
	private static final byte[] TYPE = { 14, 6, '9', '8', '6', '/', '0', '1' };

	@Test
	public void responseOfAnotherDeviceTypeIsDropped() throws IOException {
		assertDropped(UUID, entry(VPro8Device.ceTypeDeviceType, "986/02".getBytes("ASCII")));
	}

	@Test
	public void malformedOrTruncatedPacketsAreDropped() throws IOException {
		// an entry longer than what is left, and a lone byte after the last entry
		assertDropped(UUID, TYPE, new byte[] { 12, 9, 'd' });
		// The first case is 12, which is type 6 with length 9, yet only one value byte follows.
		assertDropped(UUID, TYPE, new byte[] { 12 });
		// a network without its index byte, an address without its mask byte, a MAC too long
		assertDropped(UUID, TYPE, entry(VPro8Device.ceTypeNetworkInterface, new byte[0]));
		// Index 0, then header 6 with 4: type 3 with four bytes and no prefix byte.
		assertDropped(UUID, TYPE, entry(VPro8Device.ceTypeNetworkInterface, new byte[] { 0, 6, 4, 10, 0, 0, 1 }));
		// Header 4 with 7: type 2 with a seven-byte MAC.
		assertDropped(UUID, TYPE, entry(VPro8Device.ceTypeNetworkInterface, new byte[] { 0, 4, 7, 1, 2, 3, 4, 5, 6, 7 }));
		// a version entry without its flag byte
		assertDropped(UUID, TYPE, entry(VPro8Device.ceTypeSoftwareVersion, new byte[0]));
	}

	@Test
	public void partitionsKeepTheirFlagsAndVersions() throws IOException {
		// 0x81 is partition 1 with the error bit 0x80. 0x42 is partition 2 with the active bit
		// 0x40. The low bits select the partition.
		VPro8Device device = decode(UUID, TYPE, entry(VPro8Device.ceTypeSoftwareVersion, new byte[] { (byte) 0x81, 1, 0, 0 }), entry(VPro8Device.ceTypeSoftwareVersion, new byte[] { 0x42, 2, 1, 10 }));
		assertEquals(0x81, device.getPartitionFlag(1));
		assertEquals("1.0.0", device.getPartitionVersion(1));
		assertEquals(0x42, device.getPartitionFlag(2));
		assertEquals("2.1.10", device.getPartitionVersion(2));
		// A partition that was never sent gives -1 and an empty version.
		assertEquals(-1, device.getPartitionFlag(0));
		assertEquals("", device.getPartitionVersion(0));
	}

	@Test
	public void networksAreDecodedByTheirIndex() throws IOException {
		// network 2 only, unconfigured: address 0.0.0.0 with prefix length 0
		VPro8Device device = decode(UUID, TYPE, entry(VPro8Device.ceTypeNetworkInterface, new byte[] { 1, 6, 5, 0, 0, 0, 0, 0 }));
		assertNull(device.getNetworkInterface(0));
		NetworkInterface ni = device.getNetworkInterface(1);
		assertEquals("0.0.0.0/0", ni.getIpAddr());
		assertEquals("0.0.0.0", ni.getNetMaskStr());
		assertEquals("255.255.255.0", Utils.formatNetMaskStr(24));
		assertEquals("255.255.255.255", Utils.formatNetMaskStr(32));
	}

	/**
	 * Only an IOException counts as dropped. Any other exception fails the test.
	 */
	private static void assertDropped(byte[]... entries) {
		try {
			decode(entries);
			fail("decoded");
		} catch (IOException expected) {
		}
	}
}
