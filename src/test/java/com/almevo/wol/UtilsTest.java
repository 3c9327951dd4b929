/*
 * Checks the Utils helpers: MAC, IP and port validation and formatting, and how a WiFi
 * connection's DhcpInfo becomes a NetInfo with mask, subnet and broadcast. It also checks sorting
 * and searching lists of Computer. The network test uses TestSupport.connectWifi to fill
 * Robolectric's WifiManager. The computer() helper builds rows with port "9" and is reused by
 * ScanActivityTest.
 */
package com.almevo.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void macIsAcceptedInThreeFormsRejectedOtherwiseAndNormalised() {
		// Colon, dash and bare hex forms are all accepted, and all come back in upper-case colon
		// form.
		for (String mac : new String[] { "00:1b:21:12:34:56", "00-1B-21-12-34-56", "001b21123456" }) {
			assertTrue(mac, Utils.validateMac(mac));
			assertEquals("00:1B:21:12:34:56", Utils.formatMac(Utils.parseMac(mac)));
		}
		// Rejected: empty, mixed separators, 11 digits, a non-hex digit, seven groups, and a
		// one-digit group.
		for (String mac : new String[] { "", "00:1b-21:12:34:56", "001b2112345", "00:1G:21:12:34:56",
				"00:1b:21:12:34:56:78", "0:1b:21:12:34:56" }) {
			assertFalse(mac, Utils.validateMac(mac));
		}
		// Bytes are signed, so -1 must format as FF and -128 as 80, and the output must pass
		// validateMac.
		assertTrue(Utils.validateMac(Utils.formatMac(new byte[] { -1, 0, 10, 127, -128, 1 })));
		assertEquals("FF:00:0A:7F:80:01", Utils.formatMac(new byte[] { -1, 0, 10, 127, -128, 1 }));
		assertFalse(Utils.validatePass(""));
		assertTrue(Utils.validatePass("01-02-03-04-05-06"));
	}

	@Test
	public void ipAndPortBounds() {
		assertTrue(Utils.validateIP("0.0.0.0"));
		assertTrue(Utils.validateIP("255.255.255.255"));
		for (String ip : new String[] { "256.1.1.1", "1.2.3", "1.2.3.4.5", "1.2.3.x", "", "1..2.3" }) {
			assertFalse(ip, Utils.validateIP(ip));
		}
		assertTrue(Utils.validatePort("1"));
		assertTrue(Utils.validatePort("65535"));
		for (String port : new String[] { "0", "65536", "", "-9", "9a", "123456" }) {
			assertFalse(port, Utils.validatePort(port));
		}
	}

	@Test
	public void dhcpInfoBecomesNetworkOrderNetInfoAndBroadcast() throws Exception {
		TestSupport.connectWifi("Home", "127.0.5.77", 20);
		NetInfo ni = Utils.getNetworkInfo(RuntimeEnvironment.getApplication());
		assertEquals("Home", ni.getSsid());
		assertEquals("127.0.5.77", ni.getIpString());
		assertEquals("255.255.240.0", ni.getMaskString());
		assertEquals("127.0.0.0/20", ni.getCidrSnString());
		assertEquals("127.0.15.255", ni.getBcipString());
		assertEquals("127.0.15.255",
				Utils.getBroadcastIP(RuntimeEnvironment.getApplication()).getHostAddress());
		// Before its mask is set, a NetInfo has no prefix length to show.
		NetInfo partial = new NetInfo();
		partial.setIp(ni.getIp());
		partial.setSn(ni.getSn());
		assertNull(partial.getCidrIpString());
		assertNull(partial.getCidrSnString());
		// Addresses with the high bit set stay unsigned.
		assertEquals("200.1.2.254", Utils.ipIntToString(0xC80102FE));
		assertEquals(4294967294L, (long) Utils.unsignedIntToLong(0xFFFFFFFE));
	}

	@Test
	public void ipSortIsNumericAndInPlace() {
		ArrayList<Computer> list = new ArrayList<Computer>(Arrays.asList(
				computer("a", "10.0.0.10", "00:00:00:00:00:03"),
				computer("b", "200.0.0.1", "00:00:00:00:00:01"),
				computer("c", "10.0.0.9", "00:00:00:00:00:02")));
		assertSame(list, Utils.sortCompArrayIp(list));
		assertEquals(Arrays.asList("c", "a", "b"), names(list));
		// Sorting by MAC, 01 < 02 < 03, gives the order b, c, a.
		Utils.sortCompArrayMac(list);
		assertEquals(Arrays.asList("b", "c", "a"), names(list));
	}

	@Test
	public void searchMatchesNameIpOrMacIgnoringCase() {
		ArrayList<Computer> list = new ArrayList<Computer>(Arrays.asList(
				computer("Office-PC", "127.0.0.3", "00:1B:21:12:34:56"),
				computer("Laptop", "127.0.1.255", "AA:BB:CC:DD:EE:FF")));
		// Matches a substring of the name, the IP ("1.255") or the MAC in any case; an empty
		// search returns every computer.
		assertEquals(Arrays.asList("Office-PC"), names(Utils.searchCompArray(list, "office")));
		assertEquals(Arrays.asList("Laptop"), names(Utils.searchCompArray(list, "1.255")));
		assertEquals(Arrays.asList("Laptop"), names(Utils.searchCompArray(list, "dd:ee")));
		assertEquals(2, Utils.searchCompArray(list, "").size());
		assertEquals(0, Utils.searchCompArray(list, "server").size());
	}

	static Computer computer(String name, String ip, String mac) {
		Computer c = new Computer();
		c.setName(name);
		c.setIp(ip);
		c.setMac(mac);
		c.setPort("9");
		return c;
	}

	private static ArrayList<String> names(ArrayList<Computer> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (Computer c : list) names.add(c.getName());
		return names;
	}
}
