/*
 * Stand-in for a PC on the network (not part of the app): answers NetBIOS node status requests
 * (RFC 1002, UDP port 137) on one loopback address with the name and MAC it is given. Each answer
 * is built from the request: its transaction id and question name, then the names table (the
 * workgroup as a group name, then the PC's name as a unique one) and the MAC as the unit ID.
 *
 * Run by itself (as root, for port 137): java stubs/NetbiosHost.java 127.0.0.2 OFFICE-PC 00:1B:21:12:34:56
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NetbiosHost implements Closeable {
	private static final int PORT = 137;
	private static final int NBSTAT = 0x21;
	private static final int STATISTICS_LENGTH = 46;

	private final DatagramSocket socket;
	private final String name;
	private final byte[] mac;

	public NetbiosHost(String address, String name, String mac) throws IOException {
		if (!InetAddress.getByName(address).isLoopbackAddress()) {
			throw new IllegalArgumentException("answers on 127.0.0.x only: " + address);
		}
		this.name = name;
		this.mac = new byte[6];
		String hex = mac.replaceAll("[:-]", "");
		for (int i = 0; i < 6; i++) {
			this.mac[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		socket = new DatagramSocket(new InetSocketAddress(address, PORT));
		Thread thread = new Thread(this::serve, "netbios-host-" + address);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buf = new byte[576];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				socket.receive(request);
				byte[] answer = answer(Arrays.copyOf(buf, request.getLength()));
				if (answer != null) {
					socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed, or a request that could not be answered
			}
		}
	}

	/** The node status response to a request, or null when it is not a node status query. */
	byte[] answer(byte[] request) {
		// header (12), question name (34: length 32, encoded name, 0), type, class
		if (request.length < 50 || (request[2] & 0x80) != 0 || request[12] != 0x20 || request[45] != 0) {
			return null;
		}
		ByteBuffer q = ByteBuffer.wrap(request, 46, 4);
		if (q.getShort() != NBSTAT) return null;

		// The group name is always WORKGROUP and each name gets only suffix 0x00, where a real PC
		// lists its own workgroup and usually more suffixes.
		String[] names = { "WORKGROUP", name };
		ByteBuffer r = ByteBuffer.allocate(12 + 34 + 10 + 1 + 18 * names.length + STATISTICS_LENGTH);
		r.put(request, 0, 2); // transaction id
		r.putShort((short) 0x8400); // response, authoritative answer
		r.putShort((short) 0).putShort((short) 1).putShort((short) 0).putShort((short) 0);
		r.put(request, 12, 34); // the question's name
		r.putShort((short) NBSTAT).putShort((short) 1).putInt(0);
		r.putShort((short) (1 + 18 * names.length + STATISTICS_LENGTH));
		r.put((byte) names.length);
		for (int i = 0; i < names.length; i++) {
			byte[] padded = Arrays.copyOf(names[i].getBytes(StandardCharsets.US_ASCII), 15);
			Arrays.fill(padded, Math.min(names[i].length(), 15), 15, (byte) ' ');
			r.put(padded).put((byte) 0x00);
			r.putShort((short) (i == 0 ? 0x8400 : 0x0400)); // group bit, active
		}
		r.put(mac); // unit ID; the rest of the statistics stay zero
		return r.array();
	}

	@Override
	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: java stubs/NetbiosHost.java ADDRESS NAME MAC");
			System.exit(2);
		}
		new NetbiosHost(args[0], args[1], args[2]);
		System.out.println("NetBIOS host " + args[1] + " (" + args[2] + ") answering on " + args[0] + ":" + PORT);
		Thread.currentThread().join();
	}
}
