/*
 * Stand-in for a device of type 986/01, the hardware that the discovery tool finds and configures.
 * It is not the device: it only speaks the device's side of the UDP protocol on port 9881, from its
 * own state, for runs and tests inside the isolated LAN of stubs/lan.sh. It encodes and decodes
 * with its own few lines, not with the project's TLVWriter/TLVParser.
 *
 * Usage: java stubs/DeviceStandIn.java UUID DESCRIPTION PART0 PART1 PART2 NET1 [NET2]
 *   PARTn  software version of partition n (0 is the factory one), "*" marks it active and "!"
 *          marks an error, e.g. 2.1.0*
 *   NETn   MAC,ADDRESS/PREFIX[,GATEWAY] of network n, e.g. 02:00:00:00:00:0a,10.77.0.21/24,10.77.0.1
 */
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class DeviceStandIn {

	static final int PORT = 9881;

	final String uuid;
	final String description;
	final String[] partitions;
	final byte[][] macs = new byte[2][];
	final byte[][] addresses = new byte[2][];
	final int[] prefixes = new int[2];
	final byte[][] gateways = new byte[2][];

	DeviceStandIn(String[] args) throws Exception {
		uuid = args[0];
		description = args[1];
		partitions = Arrays.copyOfRange(args, 2, 5);
		for (int n = 0; n + 5 < args.length; ++n) {
			String[] net = args[n + 5].split(",");
			macs[n] = new byte[6];
			String[] mac = net[0].split(":");
			for (int i = 0; i < 6; ++i) macs[n][i] = (byte) Integer.parseInt(mac[i], 16);
			String[] address = net[1].split("/");
			addresses[n] = InetAddress.getByName(address[0]).getAddress();
			prefixes[n] = Integer.parseInt(address[1]);
			gateways[n] = net.length > 2 ? InetAddress.getByName(net[2]).getAddress() : null;
		}
	}

	public static void main(String[] args) throws Exception {
		DeviceStandIn device = new DeviceStandIn(args);
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		socket.bind(new InetSocketAddress(PORT));
		InetSocketAddress broadcast = new InetSocketAddress("255.255.255.255", PORT);
		byte[] buf = new byte[1500];
		while (true) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			socket.receive(dp);
			byte[] pkt = Arrays.copyOf(buf, dp.getLength());
			if (pkt.length == 0) continue;
			if (pkt[0] == 1) {
				byte[] response = device.response();
				socket.send(new DatagramPacket(response, response.length, broadcast));
			} else if (pkt[0] == 3) {
				device.setNetwork(pkt);
			}
		}
	}

	/** Opcode 2, then the entries: 0 UUID, 7 type, 6 description, 1 per network, 5 per partition. */
	byte[] response() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(2);
		entry(out, 0, uuid.getBytes("ASCII"));
		entry(out, 7, "986/01".getBytes("ASCII"));
		entry(out, 6, description.getBytes("ASCII"));
		for (int n = 0; n < 2; ++n) {
			if (macs[n] == null) continue;
			ByteArrayOutputStream net = new ByteArrayOutputStream();
			net.write(n);
			entry(net, 2, macs[n]);
			byte[] address = Arrays.copyOf(addresses[n], 5);
			address[4] = (byte) prefixes[n];
			entry(net, 3, address);
			if (gateways[n] != null) entry(net, 4, gateways[n]);
			entry(out, 1, net.toByteArray());
		}
		for (int p = 0; p < 3; ++p) {
			String version = partitions[p];
			int flags = p;
			if (version.endsWith("*")) flags |= 0x40;
			if (version.endsWith("!")) flags |= 0x80;
			String[] numbers = version.replaceAll("[*!]$", "").split("\\.");
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			part.write(flags);
			for (String number : numbers) part.write(Integer.parseInt(number));
			entry(out, 5, part.toByteArray());
		}
		return out.toByteArray();
	}

	/** Entry 0 names the device; entry 1 holds the network index and its new address and gateway. */
	void setNetwork(byte[] pkt) throws Exception {
		byte[][] entries = entries(pkt, 1, pkt.length);
		if (entries[0] == null || !uuid.equals(new String(entries[0], "ASCII")) || entries[1] == null) return;
		byte[] net = entries[1];
		int n = net.length > 0 ? net[0] & 255 : -1;
		if (n < 0 || n > 1 || macs[n] == null) return;
		byte[][] settings = entries(net, 1, net.length);
		if (settings[3] != null) {
			addresses[n] = Arrays.copyOf(settings[3], 4);
			prefixes[n] = settings[3][4] & 255;
		}
		gateways[n] = settings[4];
		System.out.println(uuid + ": network " + (n + 1) + " set to " + InetAddress.getByAddress(addresses[n]).getHostAddress() + "/" + prefixes[n]
				+ (gateways[n] != null ? " via " + InetAddress.getByAddress(gateways[n]).getHostAddress() : ""));
	}

	/** The values of the entries between start and end, by type (7-bit type, 9-bit length). */
	static byte[][] entries(byte[] b, int start, int end) {
		byte[][] values = new byte[128][];
		int p = start;
		while (p + 2 <= end) {
			int type = (b[p] & 255) >> 1;
			int len = ((b[p] & 1) << 8) | (b[p + 1] & 255);
			p += 2;
			if (p + len > end) break;
			values[type] = Arrays.copyOfRange(b, p, p + len);
			p += len;
		}
		return values;
	}

	static void entry(ByteArrayOutputStream out, int type, byte[] value) {
		out.write(type << 1 | value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
	}
}
