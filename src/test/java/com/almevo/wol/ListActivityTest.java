/*
 * Drives ListActivity under Robolectric, with rows seeded through a separate DataSource handle.
 * The helpers read the list as the screen shows it, by building each adapter row and taking its
 * name, and they call the long-press listener directly. The tests cover name order, waking by tap
 * or check-all with and without a password, search and the sort choices, deletion by check mark or
 * long press, editing, the version-one schema upgrade, the adapter's own list and closing the
 * database on back.
 */
package com.almevo.wol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
	private DataSource db;

	@Before
	public void setUp() {
		db = new DataSource(RuntimeEnvironment.getApplication());
		db.open();
	}

	/**
	 * Every stored row gets a vendor, so the row views and the schema-upgrade test can read it
	 * back.
	 */
	private Computer store(String name, String ip, int port, String mac, String pass) {
		Computer c = UtilsTest.computer(name, ip, mac);
		c.setPort(String.valueOf(port));
		c.setPass(pass);
		c.setVendor("Intel Corporate");
		db.addComputer(c);
		return c;
	}

	private static ListView listView(ListActivity a) {
		return a.findViewById(R.id.listViewComputers);
	}

	/**
	 * Builds each row from the adapter's current contents, so the result follows the search filter
	 * and the sort, not the table.
	 */
	private static List<String> shownNames(ListActivity a) {
		Adapter ad = listView(a).getAdapter();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, listView(a));
			names.add(((TextView) row.findViewById(R.id.row_name)).getText().toString());
		}
		return names;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void longPress(ListActivity a, int pos) {
		ListView lv = listView(a);
		// The listener is called directly with no row view, and the position doubles as the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	@Test
	public void rowsAreSortedByNameAndATapWakesThatComputerWithItsPassword() throws Exception {
		try (DatagramSocket pc = TestSupport.pcSocket()) {
			// Stored out of order, beta first, so the name sort is visible; both rows aim at the
			// local socket.
			store("beta", "127.0.0.1", pc.getLocalPort(), "00:1B:21:00:00:02", "01:02:03:04:05:06");
			store("alpha", "127.0.0.1", pc.getLocalPort(), "00:1B:21:00:00:01", "");
			ListActivity a = TestSupport.openFromMenu(R.id.buttonList, ListActivity.class);
			assertEquals(Arrays.asList("alpha", "beta"), shownNames(a));
			View row = listView(a).getAdapter().getView(1, null, listView(a));
			assertEquals("00:1B:21:00:00:02", ((TextView) row.findViewById(R.id.row_mac)).getText().toString());
			assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.row_ip)).getText().toString());
			assertEquals(String.valueOf(pc.getLocalPort()), ((TextView) row.findViewById(R.id.row_port)).getText().toString());
			assertEquals("Intel Corporate", ((TextView) row.findViewById(R.id.row_vendor)).getText().toString());

			// A tap wakes only that row: beta's valid password adds six bytes after the 102, at
			// offsets 102 to 107, giving 108 in all.
			listView(a).performItemClick(row, 1, 1);
			byte[] packet = TestSupport.receiveMagicPacket(pc, "00:1B:21:00:00:02");
			assertEquals(108, packet.length);
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, Arrays.copyOfRange(packet, 102, 108));

			// alpha's empty password fails validation, so its packet stays at 102 bytes.
			listView(a).performItemClick(null, 0, 0);
			assertEquals(102, TestSupport.receiveMagicPacket(pc, "00:1B:21:00:00:01").length);
		}
	}

	@Test
	public void searchFiltersByNameIpOrMacAndSortOrdersIpsNumerically() throws Exception {
		store("Office", "127.0.0.10", 9, "AA:BB:CC:00:00:01", "");
		store("Lab", "127.0.0.9", 9, "00:1B:21:00:00:02", "");
		store("Zeta", "127.0.1.255", 9, "00:1B:21:00:00:03", "");
		ListActivity a = TestSupport.openFromMenu(R.id.buttonList, ListActivity.class);
		EditText search = a.findViewById(R.id.editTextSearch);
		search.setText("offi");
		assertEquals(Arrays.asList("Office"), shownNames(a));
		search.setText("1.255");
		assertEquals(Arrays.asList("Zeta"), shownNames(a));
		search.setText("aa:bb");
		assertEquals(Arrays.asList("Office"), shownNames(a));
		search.setText("");
		assertEquals(3, shownNames(a).size());

		TestSupport.press(a, "Sort");
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(Arrays.asList("Lab", "Office", "Zeta"), shownNames(a));
		TestSupport.press(a, "Sort");
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(Arrays.asList("Lab", "Zeta", "Office"), shownNames(a));
	}

	@Test
	public void checkAllWakesEachComputer() throws Exception {
		try (DatagramSocket pc = TestSupport.pcSocket()) {
			store("alpha", "127.0.0.1", pc.getLocalPort(), "00:1B:21:00:00:01", "");
			store("beta", "127.0.0.1", pc.getLocalPort(), "00:1B:21:00:00:02", "");
			ListActivity a = TestSupport.openFromMenu(R.id.buttonList, ListActivity.class);
			// After check-all, Wake sends to every row; reading both packets from the one socket
			// shows that both MACs went out.
			a.findViewById(R.id.checkBoxCheckAll).performClick();
			TestSupport.press(a, "Wake");
			TestSupport.receiveMagicPacket(pc, "00:1B:21:00:00:01");
			TestSupport.receiveMagicPacket(pc, "00:1B:21:00:00:02");
		}
	}

	@Test
	public void deleteAsksThenRemovesTheCheckedRows() throws Exception {
		store("alpha", "127.0.0.255", 9, "00:1B:21:00:00:01", "");
		store("beta", "127.0.0.255", 9, "00:1B:21:00:00:02", "");
		store("gamma", "127.0.0.255", 9, "00:1B:21:00:00:03", "");
		ListActivity a = TestSupport.openFromMenu(R.id.buttonList, ListActivity.class);
		a.findViewById(R.id.imageButtonDelete).performClick();
		// With nothing checked, delete shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Checking rows 0 and 2 marks alpha and gamma; the title counts two, and the negative
		// button is the one that confirms the delete.
		for (int pos : new int[] { 0, 2 }) {
			View row = listView(a).getAdapter().getView(pos, null, listView(a));
			((CheckBox) row.findViewById(R.id.row_checkBox)).performClick();
		}
		a.findViewById(R.id.imageButtonDelete).performClick();
		assertEquals("Delete 2 Computer(s)", shadowOf(dialog()).getTitle().toString());
		TestSupport.answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("beta"), shownNames(a));
		assertEquals(1, db.allComputers().size());
		assertEquals("beta", db.allComputers().get(0).getName());
	}

	@Test
	public void aVersionOneDatabaseGetsTheVendorColumnAndAnEmptyOneNoFirstRow() {
		assertNull(db.getFirst());
		db.close();
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Rebuilds the file as version 1, whose table lacks the vendor column, so reopening must
		// upgrade it before a row with a vendor can be stored.
		ctx.deleteDatabase("compdb.db");
		SQLiteDatabase v1 = ctx.openOrCreateDatabase("compdb.db", 0, null);
		v1.execSQL("CREATE TABLE Computers(name text UNIQUE NOT NULL primary key, mac text not null, "
				+ "ip text not null, port text not null, password text)");
		v1.execSQL("INSERT INTO Computers VALUES ('old', '00:1B:21:00:00:01', '127.0.0.255', '9', '')");
		v1.setVersion(1);
		v1.close();
		db.open();
		store("new", "127.0.0.255", 9, "00:1B:21:00:00:02", "");
		assertEquals("Intel Corporate", db.getComputerByName("new").getVendor());
		// getFirst gives old even though new sorts before it by name, and the upgrade kept the
		// version-one row.
		assertEquals("old", db.getFirst().getName());
	}

	@Test
	public void adapterKeepsItsOwnListAndUnchecksTheNamedComputer() {
		Computer alpha = UtilsTest.computer("alpha", "127.0.0.1", "00:1B:21:00:00:01");
		alpha.setSelect(true);
		CustomArrayAdapter ad = new CustomArrayAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<Computer>(Arrays.asList(alpha)));
		// A second adapter built on an empty list must not empty the first, which still counts one
		// row.
		new CustomArrayAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Computer>());
		assertEquals(1, ad.getCount());
		// deselect matches by name: a different object named alpha unchecks the one the adapter
		// holds.
		ad.deselect(UtilsTest.computer("alpha", "", ""));
		assertFalse(alpha.isSelected());
	}

	@Test
	public void leavingByTheBackKeyClosesTheDatabase() throws Exception {
		ActivityController<ListActivity> screen = Robolectric.buildActivity(ListActivity.class).setup();
		// The screen's private DataSource is read by reflection so its state can be checked after
		// back and the rest of the lifecycle.
		DataSource used = (DataSource) TestSupport.field(screen.get(), "datasrc");
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		assertFalse(used.db.isOpen());
	}

	@Test
	public void longPressDeletesOneOrEditsIt() throws Exception {
		store("alpha", "127.0.0.255", 9, "00:1B:21:00:00:01", "");
		Computer beta = store("beta", "127.0.0.7", 7, "00:1B:21:00:00:02", "01:02:03:04:05:06");
		ListActivity a = TestSupport.openFromMenu(R.id.buttonList, ListActivity.class);
		longPress(a, 0);
		// On the long-press dialog the negative button deletes that one computer and toasts its
		// name.
		TestSupport.answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("beta"), shownNames(a));
		assertNull(db.getComputerByName("alpha"));
		assertEquals("alpha deleted.", ShadowToast.getTextOfLatestToast());

		// Position 0 is now beta; the neutral button starts AddActivity in Edit mode, with each
		// field, the password included, passed as a string extra.
		longPress(a, 0);
		TestSupport.answer(AlertDialog.BUTTON_NEUTRAL);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(AddActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Edit", edit.getStringExtra("mode"));
		for (String[] kv : new String[][] { { "name", beta.getName() }, { "ip", beta.getIp() },
				{ "mac", beta.getMac() }, { "port", beta.getPort() }, { "pass", beta.getPass() } }) {
			assertEquals(kv[1], edit.getStringExtra(kv[0]));
		}
	}
}
