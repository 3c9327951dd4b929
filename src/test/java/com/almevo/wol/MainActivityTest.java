/*
 * Launches the app and walks the main menu: the Add, List and Scan buttons must each show their
 * string label and start their own screen, and Exit must finish the activity.
 */
package com.almevo.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void menuButtonsOpenTheirScreensAndExitFinishes() throws Exception {
		Activity main = TestSupport.launch();
		assertTrue(main instanceof MainActivity);

		int[] buttons = { R.id.buttonAdd, R.id.buttonList, R.id.buttonScan };
		String[] labels = { "str_add_main", "str_list_main", "str_scan_main" };
		Class<?>[] screens = { AddActivity.class, ListActivity.class, ScanActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			Button b = main.findViewById(buttons[i]);
			// Labels are looked up by resource name, so each button is checked against its own
			// string.
			int label = main.getResources().getIdentifier(labels[i], "string", main.getPackageName());
			assertEquals(main.getString(label), b.getText().toString());
			b.performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// Each click's Intent was taken above, so any Intent still left here would mean an extra
		// screen was started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		Button exit = main.findViewById(R.id.buttonExit);
		assertEquals(main.getString(R.string.str_exit), exit.getText().toString());
		exit.performClick();
		assertTrue(main.isFinishing());
	}
}
