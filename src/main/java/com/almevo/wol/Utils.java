package com.almevo.wol;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * Shared helpers: input validation, MAC and IPv4 conversions, the WiFi network's details, the
 * computer sorts and search, the Wake On LAN sender and the NetBIOS and ARP host lookups.
 * IPv4 addresses held as ints are in network order, the first octet in the high byte.
 */
public class Utils {

	/**
	 * String.matches must match the whole text against one alternative. So a MAC that mixes ':'
	 * and '-', like 00:11-22:33:44:55, is refused.
	 */
	private static final String MAC_PATTERN = "([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"
			+ "|([0-9A-Fa-f]{2}-){5}[0-9A-Fa-f]{2}|[0-9A-Fa-f]{12}";
	private static final int NETBIOS_PORT = 137;
	private static final int NBSTAT_TYPE = 0x21;

	// ############################## VALIDATION ##############################

	/**
	 * Six hex pairs joined all by ':' or all by '-', or twelve hex digits with no separator.
	 */
	public static boolean validateMac(String mac) {
		return mac != null && mac.matches(MAC_PATTERN);
	}

	/**
	 * A SecureOn password is six bytes written like a MAC; empty is not valid.
	 */
	public static boolean validatePass(String pass) {
		return validateMac(pass);
	}

	public static boolean validateIP(String ip) {
		// At most three digits per octet keeps parseInt in range. The loop then refuses octets
		// like 256. Leading zeros such as 010 still pass.
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}

	public static boolean validatePort(String port) {
		// At most five digits keeps parseInt in range. 0 and 70000 are both refused.
		if (port == null || !port.matches("\\d{1,5}")) return false;
		int p = Integer.parseInt(port);
		return p >= 1 && p <= 65535;
	}

	/**
	 * The six bytes of a MAC that validateMac accepts.
	 */
	public static byte[] parseMac(String mac) {
		// Removing the separators turns all three accepted forms into twelve hex digits. The
		// caller must have passed validateMac first.
		String hex = mac.replaceAll("[:-]", "");
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Writes the bytes as AA:BB:CC:DD:EE:FF.
	 */
	public static String formatMac(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			if (sb.length() > 0) sb.append(':');
			// The mask makes each byte 0..255, so every byte prints as exactly two hex digits.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	// ############################## ADDRESSES ##############################

	public static String ipIntToString(int ip) {
		// ByteBuffer is big-endian by default, so the high byte becomes the first octet:
		// 0x7F000001 gives 127.0.0.1.
		return ipBytesToString(ByteBuffer.allocate(4).putInt(ip).array());
	}

	public static String ipBytesToString(byte[] ip) {
		return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
	}

	public static Long unsignedIntToLong(Integer i) {
		// Reads the int's bits as unsigned, so -1 gives 4294967295. A null argument throws on
		// unboxing.
		return i & 0xFFFFFFFFL;
	}

	private static long ipStringToLong(String ip) {
		long l = 0;
		for (String part : ip.split("\\.")) {
			l = (l << 8) | Integer.parseInt(part);
		}
		return l;
	}

	/**
	 * The connected WiFi network, or null when WiFi is off or has no IP. Android gives the
	 * DhcpInfo and WifiInfo addresses little-endian; they are turned to network order here.
	 */
	public static NetInfo getNetworkInfo(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null || !wm.isWifiEnabled()) return null;
		WifiInfo info = wm.getConnectionInfo();
		DhcpInfo dhcp = wm.getDhcpInfo();
		if (info == null || dhcp == null || info.getIpAddress() == 0) return null;

		NetInfo ni = new NetInfo();
		String ssid = info.getSSID();
		// getSSID returns UTF-8 names inside double quotes. The length check stops a lone '"' from
		// reaching substring(1, 0), which would throw.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		ni.setSsid(ssid);
		ni.setMac(info.getMacAddress());
		int ip = Integer.reverseBytes(info.getIpAddress());
		int mask = Integer.reverseBytes(dhcp.netmask);
		ni.setIp(ip);
		ni.setMask(mask);
		ni.setGw(Integer.reverseBytes(dhcp.gateway));
		ni.setSn(ip & mask);
		return ni;
	}

	/**
	 * The broadcast address of the connected WiFi network, or null without one.
	 */
	public static InetAddress getBroadcastIP(Context ctx) {
		NetInfo ni = getNetworkInfo(ctx);
		if (ni == null) return null;
		try {
			// The bytes are written big-endian, which matches the network order that NetInfo
			// holds.
			return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ni.getBcip()).array());
		} catch (UnknownHostException e) {
			return null;
		}
	}

	// ############################## VIEWS ##############################

	public static void setBackgroundResource(View view, int resId) {
		view.setBackgroundResource(resId);
	}

	public static void setImageButtonDrawable(ImageButton button, Drawable drawable) {
		button.setImageDrawable(drawable);
	}

	public static void DisplayToast(String text, Context ctx) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	// ############################## SORT AND SEARCH ##############################

	public static class computerComparatorName implements Comparator<Computer> {
		@Override
		public int compare(Computer c1, Computer c2) {
			return c1.getName().compareToIgnoreCase(c2.getName());
		}
	}

	public static class computerComparatorMac implements Comparator<Computer> {
		@Override
		public int compare(Computer c1, Computer c2) {
			return c1.getMac().compareToIgnoreCase(c2.getMac());
		}
	}

	/**
	 * Compares the IPs as numbers, so 10.0.0.9 comes before 10.0.0.10.
	 */
	public static class computerComparatorIp implements Comparator<Computer> {
		@Override
		public int compare(Computer c1, Computer c2) {
			// Every IP must be dotted decimal. A non-numeric part throws NumberFormatException in
			// the middle of the sort.
			return Long.compare(ipStringToLong(c1.getIp()), ipStringToLong(c2.getIp()));
		}
	}

	/**
	 * The sorts order the given list in place and return it.
	 */
	public static ArrayList<Computer> sortCompArrayName(ArrayList<Computer> comps) {
		Collections.sort(comps, new computerComparatorName());
		return comps;
	}

	public static ArrayList<Computer> sortCompArrayIp(ArrayList<Computer> comps) {
		Collections.sort(comps, new computerComparatorIp());
		return comps;
	}

	public static ArrayList<Computer> sortCompArrayMac(ArrayList<Computer> comps) {
		Collections.sort(comps, new computerComparatorMac());
		return comps;
	}

	/**
	 * A new list of the computers whose name, IP or MAC contains the text, ignoring case.
	 */
	public static ArrayList<Computer> searchCompArray(ArrayList<Computer> comps, String text) {
		// Empty text matches every computer, because contains("") is always true.
		String t = text.toLowerCase();
		ArrayList<Computer> result = new ArrayList<Computer>();
		for (Computer c : comps) {
			if (c.getName().toLowerCase().contains(t) || c.getIp().toLowerCase().contains(t)
					|| c.getMac().toLowerCase().contains(t)) {
				result.add(c);
			}
		}
		return result;
	}

	// ############################## WAKE ON LAN ##############################

	/**
	 * Sends one magic packet to each computer's IP and port: six 0xFF bytes, the MAC sixteen
	 * times, then the SecureOn password when it is valid. Toasts the outcome.
	 */
	public static class Wake extends AsyncTask<ArrayList<Computer>, Void, Boolean> {
		private Context ctx;

		public void setContext(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Boolean doInBackground(ArrayList<Computer>... lists) {
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setBroadcast(true);
				for (ArrayList<Computer> list : lists) {
					for (Computer c : list) {
						byte[] packet = magicPacket(c);
						socket.send(new DatagramPacket(packet, packet.length,
								InetAddress.getByName(c.getIp()), Integer.parseInt(c.getPort())));
					}
				}
				return true;
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			int msg = sent ? R.string.toast_wol_sent : R.string.toast_err_wol;
			// ctx must be set through setContext before execute, or this line throws.
			DisplayToast(ctx.getResources().getString(msg), ctx);
		}
	}

	private static byte[] magicPacket(Computer c) {
		byte[] mac = parseMac(c.getMac());
		boolean withPass = validatePass(c.getPass());
		// 6 + 16 * 6 = 102 bytes, or 108 with a password.
		ByteBuffer bb = ByteBuffer.allocate(6 + 16 * 6 + (withPass ? 6 : 0));
		for (int i = 0; i < 6; i++) bb.put((byte) 0xFF);
		for (int i = 0; i < 16; i++) bb.put(mac);
		if (withPass) bb.put(parseMac(c.getPass()));
		return bb.array();
	}

	// ############################## HOST LOOKUPS ##############################

	/**
	 * Asks ip:137 for its NetBIOS node status (RFC 1002) and returns {name, mac}: the first
	 * unique name, trimmed, and the unit ID as formatMac writes it. Null on a timeout or a
	 * malformed answer.
	 */
	public static String[] nbstatNameMacQuery(String ip, int timeoutMs) {
		// A random id from 0..65535 lets parseNbstatAnswer reject replies that belong to other
		// queries.
		int id = new Random().nextInt(0x10000);
		ByteBuffer q = ByteBuffer.allocate(50);
		// Header: id, flags 0, one question, no answer, authority or additional records. Total
		// length: 12 + 1 + 32 + 1 + 2 + 2 = 50 bytes.
		q.putShort((short) id).putShort((short) 0).putShort((short) 1).putShort((short) 0)
				.putShort((short) 0).putShort((short) 0);
		// The name '*' padded with NULs to 16 bytes, each byte written as two letters 'A'+nibble.
		q.put((byte) 0x20);
		for (int i = 0; i < 16; i++) {
			int b = i == 0 ? '*' : 0;
			q.put((byte) ('A' + (b >> 4))).put((byte) ('A' + (b & 0x0F)));
		}
		// The zero byte ends the name. Then come type NBSTAT and class 1 (IN).
		q.put((byte) 0).putShort((short) NBSTAT_TYPE).putShort((short) 1);

		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(timeoutMs);
			InetAddress addr = InetAddress.getByName(ip);
			socket.send(new DatagramPacket(q.array(), q.capacity(), addr, NETBIOS_PORT));
			byte[] buf = new byte[1024];
			DatagramPacket answer = new DatagramPacket(buf, buf.length);
			socket.receive(answer);
			// The buffer is limited to the received length, so reading past a short reply throws
			// BufferUnderflowException. The catch below turns that into null.
			return parseNbstatAnswer(ByteBuffer.wrap(buf, 0, answer.getLength()), id);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static String[] parseNbstatAnswer(ByteBuffer r, int id) {
		// The reply must echo the id and have the response bit 0x8000 set.
		if ((r.getShort() & 0xFFFF) != id || (r.getShort() & 0x8000) == 0) return null;
		r.position(12);
		// Skip the answer's name, a run of labels ended by a zero length.
		for (int len = r.get() & 0xFF; len != 0; len = r.get() & 0xFF) {
			r.position(r.position() + len);
		}
		if (r.getShort() != NBSTAT_TYPE) return null;
		// Skips class (2), TTL (4) and data length (2) to reach the name count.
		r.position(r.position() + 2 + 4 + 2);
		int count = r.get() & 0xFF;
		String name = null;
		for (int i = 0; i < count; i++) {
			// Each entry is 15 name bytes, one suffix byte and two flag bytes. A set 0x8000 bit
			// marks a group name, which is skipped.
			byte[] entry = new byte[15];
			r.get(entry);
			r.get();
			int flags = r.getShort();
			if (name == null && (flags & 0x8000) == 0) {
				name = new String(entry, java.nio.charset.StandardCharsets.US_ASCII).trim();
			}
		}
		// The six bytes after the name list are returned as the MAC.
		byte[] unitId = new byte[6];
		r.get(unitId);
		return name == null ? null : new String[] { name, formatMac(unitId) };
	}

	/**
	 * The MAC that /proc/net/arp holds for this IP, or null, also for an incomplete entry.
	 */
	public static String getMacFromArpCache(String ip) {
		try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				// Columns are IP, HW type, Flags, HW address. The header line fails validateMac.
				// An all-zero address marks an incomplete entry.
				if (parts.length >= 4 && parts[0].equals(ip) && validateMac(parts[3])
						&& !parts[3].equals("00:00:00:00:00:00")) {
					return parts[3];
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
