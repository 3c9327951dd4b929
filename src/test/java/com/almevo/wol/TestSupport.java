package com.almevo.wol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/** Test helpers: the phone's data folder, its WiFi, and screens opened the way the app opens them. */
final class TestSupport {
	/**
	 * Static, so the old vendor database is removed once per test run and later tests keep the
	 * fresh copy.
	 */
	private static boolean dataFolderReady = false;

	private TestSupport() {
	}

	/**
	 * The stand-in for the phone's /data/data/com.almevo.wol: MACDBSQLiteHelper copies the vendor
	 * database there. A copy left by an earlier run is removed once, so the current asset is used.
	 */
	static void prepareDataFolder() {
		File dir = new File("/data/data/com.almevo.wol/databases");
		dir.mkdirs();
		if (!dataFolderReady) {
			new File(dir, "vendormacs.db").delete();
			dataFolderReady = true;
		}
	}

	/** Connects Robolectric's WifiManager to ip in a network of the given prefix length. */
	static void connectWifi(String ssid, String ip, int prefix) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = littleEndian(InetAddress.getByName(ip).getAddress());
		dhcp.netmask = littleEndian(ByteBuffer.allocate(4).putInt(-1 << (32 - prefix)).array());
		dhcp.gateway = dhcp.ipAddress;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** An int as Android's DhcpInfo holds an address: the first octet in the low byte. */
	static int littleEndian(byte[] address) {
		return ByteBuffer.wrap(address).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** Starts the app from the manifest's launcher entry. */
	static Activity launch() throws Exception {
		prepareDataFolder();
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Builds the activity that an intent names. */
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen that a start-menu button starts, with the intent that button sent. */
	static <T extends Activity> T openFromMenu(int buttonId, Class<T> cls) throws Exception {
		Activity main = launch();
		main.findViewById(buttonId).performClick();
		// getNextStartedActivity removes the intent, so each click is read once.
		return open(shadowOf(main).getNextStartedActivity(), cls);
	}

	/** Builds the activity that an intent started by the app names. */
	static <T extends Activity> T open(Intent intent, Class<T> cls) {
		if (!intent.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError("started " + intent.getComponent() + ", not " + cls);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Reads a private field, for what a screen holds but does not show. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields of the object's own class, not of its superclasses.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void idleMain() {
		// Runs only what is queued now; work a background thread posts later needs another call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog shown last and lets its handler run. */
	static void answer(int button) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
				.getButton(button).performClick();
		idleMain();
	}

	/** Clicks the button that the layout describes with this word. */
	static void press(Activity a, String description) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, description,
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// The first matching view is clicked; with no match, get(0) throws.
		found.get(0).performClick();
	}

	/** Receives one datagram, checks it is a magic packet for mac (6 x 0xFF, the MAC 16 times) and returns it. */
	static byte[] receiveMagicPacket(DatagramSocket socket, String mac) throws IOException {
		// 200 bytes hold the 102-byte packet and any bytes after it, which are returned unchecked.
		DatagramPacket p = new DatagramPacket(new byte[200], 200);
		socket.receive(p);
		byte[] data = Arrays.copyOf(p.getData(), p.getLength());
		byte[] macBytes = Utils.parseMac(mac);
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1 }, Arrays.copyOfRange(data, 0, 6));
		for (int i = 0; i < 16; i++) {
			assertArrayEquals(macBytes, Arrays.copyOfRange(data, 6 + 6 * i, 12 + 6 * i));
		}
		return data;
	}

	/** A socket on 127.0.0.1 that stands for the computers to wake. */
	static DatagramSocket pcSocket() throws IOException {
		// Port 0 takes a free port; the timeout makes receive fail rather than hang when nothing
		// is sent.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(5000);
		return socket;
	}
}
