/*
 * Drives both playlist screens through Robolectric: long-press a row, pick "Track info", and check
 * the dialog the lookup ends in. Each test starts the local status server with serve and opens a
 * screen with open. requestInfo then takes the row through its context menu and returns the
 * screen's TrackInfoTask. finish pumps that task until it is done, and shownInfo reads the
 * resulting dialog. Asset tags are registered beforehand through tags, keyed by the descriptor
 * naming set in setUp, and the server in the field is stopped after every test.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

/** Track info on both screens: the row's context menu, the lookups and their dialogs. */
@RunWith(RobolectricTestRunner.class)
// The package named (it holds nothing) gives these tests a sandbox of their own: one shared with
// other test classes keeps the plain activity shadow for screens they made first.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.ixtato.naywamitegovuanguosept.trackinfo")
public class TrackInfoTest {
	/** The framework's own managed dialogs, which a turned screen saves and brings back. */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * Direct reflector to Activity's own showDialog and removeDialog, so the calls below reach
		 * the framework code and not this shadow again.
		 */
		@ForType(value = Activity.class, direct = true)
		public interface Real {
			boolean showDialog(int id, Bundle args);

			void removeDialog(int id);
		}

		/**
		 * Managed dialog calls go through to the real Activity instead of the plain shadow's
		 * handling, so the framework tracks the dialog and a recreate can bring it back.
		 */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * Status page the local server answers with; the live stream row then shows STREAM_INFO.
	 */
	private static final String STATUS = "2,1,5,100,3,128,Evening Tones, Part 2";
	private static final String STREAM_INFO = "Local Radio\n\nEvening Tones, Part 2 | Stream is online\n"
			+ "Listeners: 2 (3 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps"
			+ " | Live stream from the local server";
	/**
	 * What the stream row shows without a usable status page: title and description only.
	 */
	private static final String PLAIN_STREAM_INFO = "Local Radio | Live stream from the local server";
	/**
	 * Index i of SCREENS, STREAM_ROW and FOLDER belong together: the screen, the stream's row on
	 * it and the asset folder its tracks come from.
	 */
	private static final Class<?>[] SCREENS = {Audio578257.class, Audio578260.class};
	private static final int[] STREAM_ROW = {3, 2};
	private static final String[] FOLDER = {"Audio578257/playlist_1018601_612866_578257/",
			"Audio578260/playlist_1018601_612866_578260/"};
	/**
	 * Replaced by each serve call and stopped in tearDown, so a test can swap the page without the
	 * old server staying up.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// An asset's descriptor is known by its place in the package, the same on every openFd
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			// The descriptor itself is ignored because each openFd gives a new one; only the
			// offset keeps the name equal for the DataSource built in tags and the one the screen
			// builds, so the registered tags are found.
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Stops any earlier server first so only one runs at a time; a null page is passed on to
	 * Host.serve as it is.
	 */
	private void serve(String statusPage) throws Exception {
		if (server != null)
			server.stop(0);
		server = Host.serve(statusPage);
	}

	private static ActivityController<? extends Activity> open(Class<?> screen) {
		// Services are bound before setup creates, starts and resumes the screen, and those it
		// started are run only afterwards.
		Host.bindServices();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
		Host.runStartedServices();
		return controller;
	}

	/** Long-presses the row, checks its menu and picks "Track info"; the progress dialog shows. */
	private static TrackInfoTask requestInfo(Activity screen, int row, String title) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Checks the row's title before pressing it, so a wrong row index fails here rather than
		// at the dialog.
		assertEquals(title, Host.rowTitles(list).get(row));
		assertTrue(list.getChildAt(row).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(menu).getTitle());
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Read after the click; it is null when the screen answers at once without a task, which
		// the unreadable-asset and repeated-ask tests expect.
		return task(screen);
	}

	private static TrackInfoTask task(Activity screen) {
		// Only the two screen classes are handled; any other Activity fails the cast to
		// Audio578260.
		return screen instanceof Audio578257 ? ((Audio578257) screen).trackInfoTask : ((Audio578260) screen).trackInfoTask;
	}

	/** Waits until the task has handed on its result (or its cancellation) on the main thread. */
	private static void finish(TrackInfoTask task) throws InterruptedException {
		// Sleeps 10 ms and idles the main looper up to 1000 times, about ten seconds, so a hung
		// lookup ends the wait rather than the run; a null task skips straight to the final idle.
		for (int i = 0; task != null && task.getStatus() != AsyncTask.Status.FINISHED && i < 1000; i++) {
			Thread.sleep(10);
			Host.idle();
		}
		// One more idle runs whatever the finished task posted to the main thread, and is the only
		// idle for a null task.
		Host.idle();
	}

	/** The info dialog's shown sections, joined by " | ". */
	private static String shownInfo() {
		// Only the latest dialog is read, so by now it must be the info dialog, not the progress
		// one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			// Hidden sections are skipped, so an empty tag leaves no gap: tags "", "", "", "2001"
			// on Beep give "Beep | 2001 | A short beep".
			if (view.getVisibility() == View.VISIBLE)
				text.append(text.length() > 0 ? " | " : "").append(view.getText());
		}
		return text.toString();
	}

	/**
	 * Registers four tags under the DataSource the screen will open for the asset; the tests
	 * expect an empty string to leave its section hidden.
	 */
	private static void tags(String asset, String title, String artist, String album, String year) throws Exception {
		AssetFileDescriptor fd = Host.app().getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		// Only the offset and length are needed, so the descriptor is closed before the tags are
		// added.
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		serve(STATUS);
		// The empty year leaves four sections shown.
		tags(FOLDER[0] + "tone_mid.wav", "Mid Sine", "Tone Maker", "Sines", "");
		finish(requestInfo(open(Audio578257.class).get(), 1, "Middle Tone"));
		assertEquals("Mid Sine | Tone Maker | Sines | A short middle sine tone", shownInfo());

		// No title tag: the track's own title
		tags(FOLDER[1] + "beep.wav", "", "", "", "2001");
		finish(requestInfo(open(Audio578260.class).get(), 1, "Beep"));
		assertEquals("Beep | 2001 | A short beep", shownInfo());
	}

	@Test
	public void unreadableAssetShowsTheTracksOwnInfo() throws Exception {
		serve(STATUS);
		for (Class<?> screenClass : SCREENS) {
			Activity screen = open(screenClass).get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.wav";
			assertNull(requestInfo(screen, 1, screen instanceof Audio578257 ? "Middle Tone" : "Beep"));
			Host.idle();
			assertEquals(screen instanceof Audio578257 ? "Middle Tone | A short middle sine tone" : "Beep | A short beep",
					shownInfo());
		}
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		serve(STATUS);
		// Keyed by URL rather than DataSource, as this track is read from the local server.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/served_high.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Server Band");
		finish(requestInfo(open(Audio578260.class).get(), 4, "Served High"));
		assertEquals("Served High | Server Band | Tracks listed by the local server", shownInfo());
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception {
		serve(STATUS);
		for (int i = 0; i < SCREENS.length; i++) {
			finish(requestInfo(open(SCREENS[i]).get(), STREAM_ROW[i], "Local Radio"));
			assertEquals(STREAM_INFO, shownInfo());
		}
	}

	@Test
	public void badStatusPageShowsTheTracksOwnInfoAndIsNotAskedAgain() throws Exception {
		// 57: the page cannot be fetched (404); 60: its reply holds no status line
		String[] pages = {null, "no status here"};
		// Screens are kept so the second loop asks the same screens again once a good page is
		// served.
		Activity[] screens = new Activity[2];
		for (int i = 0; i < SCREENS.length; i++) {
			serve(pages[i]);
			screens[i] = open(SCREENS[i]).get();
			finish(requestInfo(screens[i], STREAM_ROW[i], "Local Radio"));
			assertEquals(PLAIN_STREAM_INFO, shownInfo());
		}
		// Though the page is good now, each screen answers at once from its earlier result, with
		// no task, and shows the plain info again.
		serve(STATUS);
		for (int i = 0; i < SCREENS.length; i++) {
			assertNull(requestInfo(screens[i], STREAM_ROW[i], "Local Radio"));
			Host.idle();
			assertEquals(PLAIN_STREAM_INFO, shownInfo());
		}
	}

	@Test
	public void noPendingItemClosesTheProgressDialogAndToasts() throws Exception {
		// A null page for the whole test, so both asks for the stream fail.
		serve(null);
		for (int i = 0; i < SCREENS.length; i++) {
			ActivityController<? extends Activity> controller = open(SCREENS[i]);
			finish(requestInfo(controller.get(), STREAM_ROW[i], "Local Radio"));
			// The second ask is answered at once; the screen turns before that answer shows
			requestInfo(controller.get(), STREAM_ROW[i], "Local Radio");
			controller.recreate();
			Host.idle();
			assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
			// Every dialog shown so far is checked, the old screen's included, since a progress
			// dialog could outlive the recreate.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
			// Cleared so the next screen's toast check cannot pass on this one's toast.
			ShadowToast.reset();
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		serve(STATUS);
		// Background work is held so the dialog can be cancelled before the lookup runs; runAll
		// then lets the task end as cancelled.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		for (int i = 0; i < SCREENS.length; i++) {
			TrackInfoTask task = requestInfo(open(SCREENS[i]).get(), STREAM_ROW[i], "Local Radio");
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			Host.idle();
			background.runAll();
			finish(task);
			assertTrue(task.isCancelled());
			// No info dialog followed the cancel: the progress dialog is still the latest.
			assertSame(progress, ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void turningTheScreenKeepsTheLookupAndTheInfoDialog() throws Exception {
		serve(STATUS);
		// Eighty lines in the album tag make the dialog long enough for its scroll view to move by
		// 300.
		StringBuilder lines = new StringBuilder("Line 1");
		for (int i = 2; i <= 80; i++)
			lines.append("\nLine ").append(i);
		for (int i = 0; i < SCREENS.length; i++) {
			tags(FOLDER[i] + (i == 0 ? "tone_low.wav" : "chime.wav"), "Sine " + i, "", lines.toString(), "");
			ActivityController<? extends Activity> controller = open(SCREENS[i]);
			// Turned while the lookup runs: the old lookup is dropped and the new screen asks again
			TrackInfoTask first = requestInfo(controller.get(), 0, i == 0 ? "Low Tone" : "Chime");
			controller.recreate();
			assertTrue(first.isCancelled());
			// The new screen's lookup starts only when its services run.
			Host.runStartedServices();
			finish(task(controller.get()));
			String info = shownInfo();
			// The album tag is the second section shown, as artist and year are empty.
			assertTrue(info, info.startsWith("Sine " + i + " | Line 1\nLine 2"));
			((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 300);

			// A turn after the dialog shows must bring back the same text and the 300 scroll
			// offset.
			controller.recreate();
			Host.runStartedServices();
			assertEquals(info, shownInfo());
			assertEquals(300, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
		}
	}
}
