/*
 * Launches one screen, chosen by the system property "screen" (default Audio578257) and resolved
 * as a class in this package, with a launcher intent. It then prints the title, the visible rows,
 * the now-playing text, the time and the visible buttons, and renders the window to a PNG.
 * Services are bound before launch and the started ones are run before any view is read, so the
 * screen shows what its services produced. The local server is stopped in finally even if a lookup
 * fails.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): opens a screen as the launcher does, with its services bound and
 * localhost:8765 served, prints what it shows and saves a picture to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio578257");
		// Throws ClassCastException when the named class is not an Activity.
		Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
				.asSubclass(Activity.class);
		// The server answers with this text, passed as given, for as long as the screen runs.
		HttpServer server = Host.serve("2,1,5,100,3,128,Local Radio - Evening Tones");
		try {
			Host.bindServices();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(Host.app(), screen);
			Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
			Host.runStartedServices();

			System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// The result is unused. The loop below reads the list's attached children directly, so
			// only rows currently laid out are printed.
			Host.rowTitles(list);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
			}
			System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
			System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
					+ text(activity.getWindow().getDecorView(), R.id.time_total));
			for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
				View button = activity.findViewById(id);
				// Only visible controls are printed, so the output shows which of play or pause
				// the screen currently offers.
				if (button.getVisibility() == View.VISIBLE)
					System.out.println("Button: " + button.getContentDescription());
			}

			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and native graphics mode lets draw
			// render real pixels into it.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			// The target directory must already exist under the working directory, or opening the
			// stream fails.
			FileOutputStream out = new FileOutputStream("target/" + name + ".png");
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Picture: target/" + name + ".png");
		} finally {
			server.stop(0);
		}
	}

	private static String text(View parent, int id) {
		// Throws ClassCastException if the id is not a TextView and a NullPointerException if it
		// is absent under parent.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
