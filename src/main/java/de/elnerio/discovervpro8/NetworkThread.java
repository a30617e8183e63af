/*
 * Discovers devices over UDP broadcast on port 9881 and sends network settings to them. The
 * constructor creates one NetThread per IPv4 address of each non-loopback, non-virtual host
 * interface, plus one receive-only socket on the wildcard address, and start() launches their
 * receive loops. Outgoing packets go to the limited broadcast address through every address-bound
 * socket, so one request leaves on each interface. Each received response is parsed into a
 * VPro8Device and handed to the Callback on the receiving thread, and stop() interrupts, closes
 * and joins every thread.
 */
package de.elnerio.discovervpro8;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkThread {

	public static final int DISCOVERY_PORT = 9881;

	private static final int OPCODE_REQUEST = 1;
	private static final int OPCODE_RESPONSE = 2;
	private static final int OPCODE_SETNETCONF = 3;

	private final Callback callback;

	private final SocketAddress broadcastAddr;
	/**
	 * Holds every socket owner, with the address-bound ones first and the wildcard receiver last;
	 * start, stop and send all walk this list.
	 */
	private final ArrayList<NetThread> threads;


	public NetworkThread(Callback callback) throws SocketException {
		this.callback = callback;
		broadcastAddr = new InetSocketAddress("255.255.255.255", DISCOVERY_PORT);
		this.threads = new ArrayList<>();

		Enumeration<java.net.NetworkInterface> e = java.net.NetworkInterface.getNetworkInterfaces();
		while (e.hasMoreElements()) {
			java.net.NetworkInterface ni = e.nextElement();
			if (ni.isLoopback() || ni.isVirtual()) continue;
			// A socket failure for one address is logged and the remaining addresses of that
			// interface are skipped, while discovery continues on the other interfaces.
			try {
				for (InterfaceAddress ia : ni.getInterfaceAddresses())	{
					if (ia.getAddress() instanceof Inet4Address) {
						threads.add(new NetThread(ia.getAddress()));
					}
				}
			} catch (SocketException ex) {
				getLogger().log(Level.WARNING, "Could not create socket for interface: " + ni, ex);
			}
		}

		// receive-only socket bound to the wildcard address
		// This socket never sends, because its addr is null.
		threads.add(new NetThread(null));
	}

	public void start() {
		for(NetThread nt : threads) {
			nt.thread.start();
		}
	}

	public void stop() {
		for(NetThread nt : threads) {
			nt.thread.interrupt();
			// Closing the socket unblocks a thread waiting in receive. The interrupt alone only
			// ends the loop between packets.
			nt.socket.close();
		}
		for(NetThread nt : threads) {
			try {
				nt.thread.join();
			} catch (InterruptedException ex) {
				getLogger().log(Level.SEVERE, "Interrupted while stopping network thread", ex);
			}
		}
	}

	private void send(DatagramPacket dp) throws IOException {
		for(NetThread nt : threads) {
			nt.send(dp);
		}
	}

	public void sendBroadcastRequest() throws IOException {
		byte[] pkt = { OPCODE_REQUEST };
		DatagramPacket dp = new DatagramPacket(pkt, pkt.length, broadcastAddr);
		send(dp);
	}

	public void sendSetNetConf(String uuid, int netif, byte[] ip, int mask, byte[] gw) throws IOException {
		TLVWriter wUUID = new TLVWriter();
		wUUID.writeASCII(uuid);

		TLVWriter wNetIf = new TLVWriter();
		wNetIf.write(netif);

		if (ip != null) {
			TLVWriter wIP = new TLVWriter();
			wIP.write(ip);
			wIP.write(mask);
			wNetIf.write(wIP, VPro8Device.ceTypeIPv4Address);
		}
		if (gw != null) {
			TLVWriter wGW = new TLVWriter();
			wGW.write(gw);
			wNetIf.write(wGW, VPro8Device.ceTypeIPv4GatewayAddress);
		}

		TLVWriter w = new TLVWriter();
		w.write(OPCODE_SETNETCONF);
		w.write(wUUID, VPro8Device.ceTypeDeviceUUID);
		w.write(wNetIf, VPro8Device.ceTypeNetworkInterface);
		byte[] pkt = w.toByteArray();
		DatagramPacket dp = new DatagramPacket(pkt, pkt.length, broadcastAddr);
		send(dp);
	}

	void parseDiscoveryMessage(DatagramPacket dp) {
		try {
			byte[] pkt = dp.getData();
			if (dp.getLength() < 1 || pkt[0] != OPCODE_RESPONSE) return;
			VPro8Device device = new VPro8Device(pkt, dp.getLength(), dp.getAddress());
			callback.deviceFound(device);
		} catch (IOException ex) {
			// malformed packets are ignored
		}
	}

	private static Logger getLogger() {
		return Logger.getLogger(NetworkThread.class.getName());
	}


	final class NetThread implements Runnable {
		final InetAddress addr;
		final DatagramSocket socket;
		final Thread thread;

		NetThread(InetAddress addr) throws SocketException {
			this.addr = addr;
			this.socket = new DatagramSocket(null);
			try {
				this.socket.setBroadcast(true);
				this.socket.setReuseAddress(true);
				this.socket.bind(new InetSocketAddress(addr, DISCOVERY_PORT));
			} catch (SocketException ex) {
				this.socket.close();
				throw ex;
			}
			this.thread = new Thread(this, "Discovery network thread: " + addr);
		}

		@Override
		public void run() {
			byte[] pkt = new byte[1500];
			DatagramPacket dp = new DatagramPacket(pkt, pkt.length);
			try {
				while (!Thread.interrupted()) {
					socket.receive(dp);
					parseDiscoveryMessage(dp);
				}
			} catch (IOException ex) {
				// stop() closes the socket to end receive, and the exception that follows carries
				// this message, so it is not logged.
				if (!"Socket closed".equals(ex.getMessage())) {
					getLogger().log(Level.SEVERE, "Error while receiving for packets", ex);
				}
			}
		}

		public void send(DatagramPacket packet) throws IOException {
			if (addr != null) socket.send(packet);
		}
	}

	public interface Callback {
		void deviceFound(VPro8Device device) ;
	}
}
