package com.almevo.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.NetbiosHost;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
	/**
	 * The stub host reports this MAC, and the tests expect the vendor lookup to give "Intel
	 * Corporate" for it.
	 */
	private static final String MAC = "00:1B:21:12:34:56";
	private NetbiosHost officePc;
	private DataSource db;

	@Before
	public void setUp() throws Exception {
		officePc = new NetbiosHost("127.0.0.2", "OFFICE-PC", MAC);
		db = new DataSource(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() {
		officePc.close();
	}

	/** Opens the scan screen on a /30 WiFi network, so 127.0.0.1 and 127.0.0.2 are scanned. */
	private static ScanActivity openOnWifi() throws Exception {
		TestSupport.connectWifi("OfficeNet", "127.0.0.1", 30);
		return TestSupport.openFromMenu(R.id.buttonScan, ScanActivity.class);
	}

	/** Waits until the scan has ended, which Refresh being enabled again shows. */
	private static void waitForScan(ScanActivity a) throws Exception {
		View refresh = a.findViewById(R.id.imageButtonRefresh);
		// Precondition: the scan must still be running when this is called, otherwise the
		// assertion fails at once.
		assertFalse(refresh.isEnabled());
		// Polls for up to 200 × 100 ms = 20 s, idling the main looper each round so that results
		// posted from the scan thread reach the views.
		for (int i = 0; i < 200 && !refresh.isEnabled(); i++) {
			Thread.sleep(100);
			TestSupport.idleMain();
		}
		assertTrue("scan ended", refresh.isEnabled());
	}

	private static ListView results(ScanActivity a) {
		return a.findViewById(R.id.listViewScan);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void scanShowsTheNetworkAndFindsTheNetbiosHost() throws Exception {
		ScanActivity a = openOnWifi();
		assertEquals("OfficeNet", ((TextView) a.findViewById(R.id.textViewSSID)).getText().toString());
		assertEquals("(127.0.0.1)", ((TextView) a.findViewById(R.id.textViewLocalIP)).getText().toString());
		assertEquals("127.0.0.0/30", ((TextView) a.findViewById(R.id.textViewSN)).getText().toString());
		waitForScan(a);

		// Exactly one row is expected, the stub host on 127.0.0.2.
		assertEquals(1, results(a).getAdapter().getCount());
		View row = results(a).getAdapter().getView(0, null, results(a));
		assertEquals("OFFICE-PC", text(row, R.id.scan_name));
		assertEquals("127.0.0.2", text(row, R.id.scan_ip));
		assertEquals(MAC, text(row, R.id.scan_mac));
		assertEquals("Intel Corporate", text(row, R.id.scan_vendor));
		assertEquals(R.drawable.pc, shadowOf(((ImageView) row.findViewById(R.id.scan_icon)).getDrawable())
				.getCreatedFromResId());
		ProgressBar progress = a.findViewById(R.id.progressBarScan);
		assertEquals(progress.getMax(), progress.getProgress());

		// Refresh empties the list at once and starts a new scan, which finds the same host again.
		a.findViewById(R.id.imageButtonRefresh).performClick();
		assertEquals(0, results(a).getAdapter().getCount());
		waitForScan(a);
		assertEquals(1, results(a).getAdapter().getCount());
	}

	@Test
	public void withoutWifiNothingIsScannedAndSettingsAreOffered() throws Exception {
		// No connectWifi here, so the WifiManager reports no connection and no scan starts, which
		// is why Refresh stays enabled.
		ScanActivity a = TestSupport.openFromMenu(R.id.buttonScan, ScanActivity.class);
		assertEquals("No WiFi Connection", ((TextView) a.findViewById(R.id.textViewSSID)).getText().toString());
		assertTrue(a.findViewById(R.id.imageButtonRefresh).isEnabled());
		assertEquals(0, results(a).getAdapter().getCount());
		assertEquals("WiFi not Connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestSupport.answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// With no results there is nothing checked to save, so only a toast appears.
		TestSupport.press(a, "Save");
		assertEquals("No computers selected for save.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedResultsTakeTheBroadcastAddressAndAFreeName() throws Exception {
		ScanActivity a = openOnWifi();
		waitForScan(a);
		// Check-all selects the single result, which Save then stores after its dialog is
		// confirmed.
		a.findViewById(R.id.checkBoxCheckAll).performClick();
		TestSupport.press(a, "Save");
		TestSupport.answer(AlertDialog.BUTTON_NEUTRAL);
		Computer saved = db.getComputerByName("OFFICE-PC");
		assertEquals(MAC, saved.getMac());
		assertEquals("127.0.0.3", saved.getIp());
		assertEquals("9", saved.getPort());
		assertEquals("Intel Corporate", saved.getVendor());

		// Another computer stored under that name keeps it; the result gets " (1)".
		saved.setMac("00:00:00:00:00:09");
		saved.setPass("");
		// The stored row now holds a different MAC under the same name, so the next save takes the
		// first free suffix, " (1)".
		db.updateComputer(saved);
		TestSupport.press(a, "Save");
		TestSupport.answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("00:00:00:00:00:09", db.getComputerByName("OFFICE-PC").getMac());
		assertEquals(MAC, db.getComputerByName("OFFICE-PC (1)").getMac());

		// The same MAC under that name is replaced.
		saved.setMac(MAC);
		// Port 7 marks the stored row, so that the port reading 9 after the save proves the row
		// was overwritten.
		saved.setPort("7");
		db.updateComputer(saved);
		TestSupport.press(a, "Save");
		TestSupport.answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("9", db.getComputerByName("OFFICE-PC").getPort());
		// No " (2)" row shows that a matching MAC replaces the row instead of taking a new name.
		assertNull(db.getComputerByName("OFFICE-PC (2)"));
	}

	@Test
	public void searchSortAndTapOpenTheResultInTheForm() throws Exception {
		ScanActivity a = openOnWifi();
		waitForScan(a);
		EditText search = a.findViewById(R.id.editTextScanSearch);
		// "printer" matches no name, IP or MAC, while "office" matches the name regardless of
		// case.
		search.setText("printer");
		assertEquals(0, results(a).getAdapter().getCount());
		search.setText("office");
		assertEquals(1, results(a).getAdapter().getCount());
		search.setText("");
		TestSupport.press(a, "Sort");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, results(a).getAdapter().getCount());

		// Tapping a row starts the form in "Add" mode, filled with the host's own IP, not the
		// broadcast address used on save.
		results(a).performItemClick(null, 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals("Add", intent.getStringExtra("mode"));
		AddActivity form = TestSupport.open(intent, AddActivity.class);
		assertEquals("Add", ((TextView) form.findViewById(R.id.textViewTitleAdd)).getText().toString());
		assertEquals("OFFICE-PC", ((EditText) form.findViewById(R.id.editTextName)).getText().toString());
		assertEquals("127.0.0.2", ((EditText) form.findViewById(R.id.editTextIp)).getText().toString());
		assertEquals(MAC, ((EditText) form.findViewById(R.id.editTextMac)).getText().toString());
	}

	@Test
	public void checksReachTheComputerOfTheRowWhileSearchingAndAfter() {
		Computer lab = UtilsTest.computer("LAB-PC", "127.0.0.5", "00:1B:21:00:00:05");
		Computer office = UtilsTest.computer("OFFICE-PC", "127.0.0.2", MAC);
		ScanArrayAdapter adapter = new ScanArrayAdapter(RuntimeEnvironment.getApplication(), list(lab, office));
		adapter.setSearchText("office");
		// With the search applied, row 0 is the office computer, so its checkbox must select that
		// computer and not the unfiltered first entry.
		View row = adapter.getView(0, null, null);
		row.findViewById(R.id.scan_checkBox).performClick();
		assertTrue(office.isSelected());
		assertFalse(lab.isSelected());
		// By name, as another copy of the computer names it
		adapter.setChecked(UtilsTest.computer("OFFICE-PC", "", ""), false);
		assertFalse(office.isSelected());
		adapter.setChecked(UtilsTest.computer("OFFICE-PC", "", ""), true);
		adapter.deselect(UtilsTest.computer("OFFICE-PC", "", ""));
		assertFalse(office.isSelected());

		// A new list shows without a search, and a second adapter leaves this one's list alone.
		adapter.setSearchText("");
		adapter.setComputerList(list(office));
		// Building a second adapter must not change what the first one shows.
		new ScanArrayAdapter(RuntimeEnvironment.getApplication(), list(lab, lab));
		assertEquals(1, adapter.getCount());
		assertEquals("OFFICE-PC", text(adapter.getView(0, null, null), R.id.scan_name));
	}

	/**
	 * Wraps the fixed-size Arrays.asList in an ArrayList, so the adapter gets a list it can
	 * change.
	 */
	private static java.util.ArrayList<Computer> list(Computer... cs) {
		return new java.util.ArrayList<Computer>(java.util.Arrays.asList(cs));
	}

	@Test
	public void finishedScanClosesTheVendorDatabaseWhenDestroyed() throws Exception {
		// Removes any vendor database copy left by an earlier run, once per run, so the current
		// asset is copied.
		TestSupport.prepareDataFolder();
		TestSupport.connectWifi("OfficeNet", "127.0.0.1", 30);
		// Built directly rather than from the menu, so that the controller can drive pause, stop
		// and destroy.
		org.robolectric.android.controller.ActivityController<ScanActivity> screen = Robolectric
				.buildActivity(ScanActivity.class).setup();
		waitForScan(screen.get());
		Object macdb = TestSupport.field(screen.get(), "macdb");
		screen.pause().stop().destroy();
		// After destroy, the vendor helper's SQLiteDatabase, read by reflection, must be closed.
		assertFalse(((android.database.sqlite.SQLiteDatabase) TestSupport.field(macdb, "mDataBase")).isOpen());
	}

	@Test
	public void backWhileScanningCancelsTheScanAndCloses() throws Exception {
		ScanActivity a = openOnWifi();
		TestSupport.press(a, "Back");
		assertTrue(a.isFinishing());
		// Refresh is enabled right after Back, which shows the scan was cancelled rather than left
		// to finish.
		assertTrue(a.findViewById(R.id.imageButtonRefresh).isEnabled());
		// Waits 2.5 s and runs pending main-thread work, so the test can check that no results
		// arrive after the cancel.
		Thread.sleep(2500);
		TestSupport.idleMain();
		assertEquals(0, results(a).getAdapter().getCount());
	}
}
