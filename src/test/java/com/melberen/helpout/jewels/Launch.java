/*
 * Starts the main activity while StubServer runs, lets background work post for half a second, and
 * saves the window as a PNG. It then builds NotificationResponse with an empty intent, waits 1.5
 * seconds and saves that window too. NATIVE graphics mode makes drawing produce real pixels for
 * the images.
 */
package com.melberen.helpout.jewels;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start example: the host's part only, with the game's server stand-in running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		stubserver.StubServer.start();
		// Uses launch rather than start, so the player already stored is kept.
		Activity home = AppDriver.launch();
		AppDriver.settle(500);
		snapshot(home, "launch-home.png");

		Activity news = Robolectric.buildActivity(NotificationResponse.class, new Intent()).setup().get();
		AppDriver.settle(1500);
		snapshot(news, "launch-news.png");
	}

	/**
	 * Draws the decor view into an ARGB_8888 bitmap of its own size and writes it under the
	 * buildDir system property, or "target" when that is unset. createBitmap throws if the view
	 * has no laid-out width or height. The quality of 100 has no effect on PNG.
	 */
	private static void snapshot(Activity a, String name) throws Exception {
		AppDriver.idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("buildDir", "target"), name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
