/*
 * Drives AddActivity under Robolectric against the app's computer table, through a DataSource
 * opened fresh in setUp for each test. The helpers type into and read the form's EditTexts by id,
 * and save clicks the save button and then idles the main thread so toasts, dialogs and rows are
 * in place before the asserts. The tests cover the form's defaults from the WiFi network, field
 * rewriting and colouring, validation, the overwrite and edit dialogs, closing on back and sending
 * a wake packet.
 */
package com.almevo.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageButton;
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

import java.io.File;
import java.net.DatagramSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {
	private DataSource db;

	@Before
	public void setUp() {
		// A separate handle on the table the screen writes to, used to seed rows and to check what
		// a save stored.
		db = new DataSource(RuntimeEnvironment.getApplication());
		db.open();
	}

	private static void type(AddActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String field(AddActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void fill(AddActivity a, String name, String mac) {
		type(a, R.id.editTextName, name);
		type(a, R.id.editTextMac, mac);
	}

	/**
	 * Idling the main thread after the click lets anything the click posted there, such as a toast
	 * or a dialog, run before the caller asserts.
	 */
	private static void save(AddActivity a) {
		a.findViewById(R.id.imageButtonSave).performClick();
		TestSupport.idleMain();
	}

	@Test
	public void addByHandStoresTheRowWithItsVendor() throws Exception {
		TestSupport.connectWifi("Office", "127.0.0.1", 24);
		AddActivity a = TestSupport.openFromMenu(R.id.buttonAdd, AddActivity.class);
		assertEquals("127.0.0.255", field(a, R.id.editTextIp));
		assertEquals("9", field(a, R.id.editTextPort));

		// Dashes and lower case are rewritten as the colon, upper-case form while typing; every
		// filled, valid field turns MidBlue, while the empty password keeps its ordinary
		// background.
		fill(a, "Desk", "00-1b-21-aa-bb-cc");
		assertEquals("00:1B:21:AA:BB:CC", field(a, R.id.editTextMac));
		int midBlue = a.getResources().getColor(R.color.MidBlue);
		for (int id : new int[] { R.id.editTextName, R.id.editTextMac, R.id.editTextIp, R.id.editTextPort }) {
			assertEquals(midBlue, ((ColorDrawable) a.findViewById(id).getBackground()).getColor());
		}
		assertFalse(a.findViewById(R.id.editTextPass).getBackground() instanceof ColorDrawable);

		// The 00:1B:21 prefix is looked up in the vendor database, and the vendor it finds is
		// stored with the row.
		save(a);
		Computer c = db.getComputerByName("Desk");
		assertEquals("00:1B:21:AA:BB:CC", c.getMac());
		assertEquals("127.0.0.255", c.getIp());
		assertEquals("9", c.getPort());
		assertEquals("Intel Corporate", c.getVendor());
		assertEquals("Desk saved.", ShadowToast.getTextOfLatestToast());

		// After a save the button stays disabled with its saved picture until a field changes;
		// typing a new port re-enables it and restores the normal picture.
		ImageButton saveButton = a.findViewById(R.id.imageButtonSave);
		assertFalse(saveButton.isEnabled());
		assertEquals(R.drawable.save_w_saved, shadowOf(saveButton.getDrawable()).getCreatedFromResId());
		type(a, R.id.editTextPort, "7");
		assertTrue(saveButton.isEnabled());
		assertEquals(R.drawable.save_w, shadowOf(saveButton.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unknownVendorBlankNameAndInvalidEntriesAreRefused() throws Exception {
		TestSupport.connectWifi("Office", "127.0.0.1", 24);
		AddActivity a = TestSupport.openFromMenu(R.id.buttonAdd, AddActivity.class);
		// A blank name is refused even with a valid MAC, and no row is written.
		fill(a, "", "00:1B:21:AA:BB:CC");
		save(a);
		assertEquals(a.getString(R.string.toast_err_name_blank), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.allComputers().size());

		// Five hex pairs fail the MAC check, and a valid MAC with port 70000, above 65535, fails
		// the port check; both show the same entry error.
		fill(a, "Desk", "00:1B:21:AA:BB");
		save(a);
		assertEquals(a.getString(R.string.toast_err_entry), ShadowToast.getTextOfLatestToast());
		fill(a, "Desk", "FE:FF:FF:00:00:01");
		type(a, R.id.editTextPort, "70000");
		save(a);
		assertEquals(a.getString(R.string.toast_err_entry), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.allComputers().size());

		// With the port back in range the save goes through, and a prefix with no vendor entry is
		// stored as <Unknown Vendor>.
		type(a, R.id.editTextPort, "9");
		save(a);
		assertEquals("<Unknown Vendor>", db.getComputerByName("Desk").getVendor());
	}

	@Test
	public void withoutWifiTheFallbackBroadcastIsUsed() throws Exception {
		// No connectWifi call here, so the form warns that WiFi is missing and falls back to the
		// all-ones broadcast 255.255.255.255.
		AddActivity a = TestSupport.openFromMenu(R.id.buttonAdd, AddActivity.class);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.toast_err_wifi)));
		assertEquals("255.255.255.255", field(a, R.id.editTextIp));
	}

	@Test
	public void theFormOpensWhenTheVendorDatabaseCannotBeCopiedAndClosesItsOwnOnBack() throws Exception {
		// Emptying and removing the databases folder leaves the vendor database unable to open,
		// which the open() check below confirms; the form must still come up with its port
		// default.
		TestSupport.prepareDataFolder();
		File dir = new File("/data/data/com.almevo.wol/databases");
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		try {
			ActivityController<AddActivity> screen = Robolectric.buildActivity(AddActivity.class).setup();
			assertEquals("9", field(screen.get(), R.id.editTextPort));
			assertFalse(new MACDBDataSource(RuntimeEnvironment.getApplication()).open());

			// The screen's own DataSource, read from its private field, must be closed once the
			// screen has gone through back and the rest of its lifecycle.
			DataSource used = (DataSource) TestSupport.field(screen.get(), "datasrc");
			screen.get().onBackPressed();
			screen.pause().stop().destroy();
			assertFalse(used.db.isOpen());
		} finally {
			// Restoring the folder in finally keeps later tests from starting without it, even
			// when an assert fails.
			TestSupport.prepareDataFolder();
		}
	}

	@Test
	public void savingAnExistingNameAsksAndYesUpdatesTheRow() throws Exception {
		db.addComputer(UtilsTest.computer("Desk", "127.0.0.255", "00:00:00:00:00:01"));
		AddActivity a = TestSupport.openFromMenu(R.id.buttonAdd, AddActivity.class);
		fill(a, "Desk", "00:1B:21:AA:BB:CC");
		save(a);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Overwrite Existing Computer", shadowOf(dialog).getTitle().toString());
		// The positive button overwrites in place: the MAC changes and the row count stays at one.
		TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("00:1B:21:AA:BB:CC", db.getComputerByName("Desk").getMac());
		assertEquals(1, db.allComputers().size());
	}

	@Test
	public void editReplacesTheOriginalUnderANewNameOrSavesANewRow() throws Exception {
		Computer stored = UtilsTest.computer("Desk", "127.0.0.7", "00:1B:21:AA:BB:CC");
		stored.setPort("7");
		stored.setPass("");
		db.addComputer(stored);
		ListActivity list = TestSupport.openFromMenu(R.id.buttonList, ListActivity.class);
		// editComputer starts AddActivity in edit mode; opening the started Intent brings up the
		// form filled from the stored row.
		list.editComputer(stored);
		AddActivity a = TestSupport.open(shadowOf(list).getNextStartedActivity(), AddActivity.class);
		assertEquals("Edit", ((TextView) a.findViewById(R.id.textViewTitleAdd)).getText().toString());
		assertEquals("Desk", field(a, R.id.editTextName));
		assertEquals("127.0.0.7", field(a, R.id.editTextIp));
		assertEquals("7", field(a, R.id.editTextPort));

		// In the edit dialog the positive button replaces the original row under the new name, so
		// Desk is gone and Study keeps its IP.
		type(a, R.id.editTextName, "Study");
		save(a);
		TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(db.getComputerByName("Desk"));
		assertEquals("127.0.0.7", db.getComputerByName("Study").getIp());

		// The neutral button instead saves a new row and leaves Study as it is, giving two rows in
		// name order.
		type(a, R.id.editTextName, "Study 2");
		save(a);
		TestSupport.answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("Study", "Study 2"), Arrays.asList(
				db.allSortedByName().get(0).getName(), db.allSortedByName().get(1).getName()));

		// A new name that another computer has asks again, then overwrites that one.
		type(a, R.id.editTextName, "Study");
		type(a, R.id.editTextPort, "8");
		save(a);
		// The first positive answer is for the edit prompt and the second for the overwrite prompt
		// that the taken name raises; port 8 shows the overwrite landed.
		TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("8", db.getComputerByName("Study").getPort());
	}

	@Test
	public void wakeSendsOneMagicPacketToTheFormsAddress() throws Exception {
		try (DatagramSocket pc = TestSupport.pcSocket()) {
			AddActivity a = TestSupport.openFromMenu(R.id.buttonAdd, AddActivity.class);
			// The name is left blank because waking needs only the MAC, IP and port, unlike
			// saving.
			fill(a, "", "00:1b:21:aa:bb:cc");
			type(a, R.id.editTextIp, "127.0.0.1");
			type(a, R.id.editTextPort, String.valueOf(pc.getLocalPort()));
			a.findViewById(R.id.imageButtonWol).performClick();

			// 102 bytes is six 0xFF bytes plus the MAC sixteen times (6 + 16 × 6), with no
			// password bytes because that field is empty.
			assertEquals(102, TestSupport.receiveMagicPacket(pc, "00:1B:21:AA:BB:CC").length);
			// The sent toast appears only after the send finishes off the main thread; the pause
			// and the idle let it show before the assert.
			Thread.sleep(200);
			TestSupport.idleMain();
			assertEquals(a.getString(R.string.toast_wol_sent), ShadowToast.getTextOfLatestToast());
		}
	}
}
