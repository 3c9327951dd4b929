package com.almevo.wol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric from the manifest's launcher entry and writes a picture of its
 * screen to target/screen-main.png. With -Dpress=buttonAdd (or buttonList, buttonScan) it also
 * presses that menu button and pictures the screen it opens as target/screen-BUTTON.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity main = TestSupport.launch();
		picture(main, "target/screen-main.png");
		String press = System.getProperty("press");
		if (press != null && !press.isEmpty()) {
			// press is a view id name. getIdentifier returns 0 when no id has that name.
			main.findViewById(main.getResources().getIdentifier(press, "id", main.getPackageName()))
					.performClick();
			Activity screen = TestSupport.start(shadowOf(main).getNextStartedActivity());
			TestSupport.idleMain();
			picture(screen, "target/screen-" + press + ".png");
		}
	}

	private static void picture(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Draws the decor view at its laid-out size. NATIVE graphics mode makes Robolectric
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file + " showing " + activity.getClass().getSimpleName());
	}
}
