/*
 * Drives each of the three playlist managers through the same EXPAND, LOAD, SAVE and CANCEL
 * intents and checks what each one broadcasts and what status it records. The index m, from 0 to
 * 2, picks the manager's action prefix, its class and its static playlist accessors in parallel,
 * so PREFIXES, MANAGERS and the branches in setPlaylist, playlist and status must keep the same
 * order. setUp registers one broadcast recorder per prefix. run clears that manager's list, starts
 * the service and drains it on the test thread. start and cancel build a separate service instance
 * whose worker thread runs the job, so a cancel can arrive while the job is under way.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The three playlist managers, each driven by its intents; results read from its broadcasts and preferences. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * All three managers are given their extras under this one key prefix, for example EXTRA +
	 * "FILENAME"; only the action names differ from manager to manager.
	 */
	static final String EXTRA = "com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.";
	/**
	 * Index-aligned with MANAGERS: PREFIXES[m] builds manager m's action names and also filters
	 * its broadcasts. The third manager exposes getPrefix instead of getActionPrefix.
	 */
	static final String[] PREFIXES = {Audio578255_PlaylistManager.getActionPrefix(),
			Audio578257_PlaylistManager.getActionPrefix(), Audio578260_PlaylistManager.getPrefix()};
	static final Class<?>[] MANAGERS = {Audio578255_PlaylistManager.class, Audio578257_PlaylistManager.class,
			Audio578260_PlaylistManager.class};

	/**
	 * One recorded broadcast list per manager, in PREFIXES order. Each list is filled by the
	 * receiver that PlaylistScreensTest.record registers, and it is cleared before each job.
	 */
	List<List<String>> seen = new ArrayList<List<String>>();

	@Before
	public void setUp() throws Exception {
		// Called before any receiver is registered here, so the recorders added below are the ones
		// this test reads.
		Host.freshBroadcasts();
		for (String prefix : PREFIXES)
			seen.add(PlaylistScreensTest.record(prefix));
	}

	static void setPlaylist(int m, Playlist p) {
		// Each manager keeps its playlist statically under a different accessor name. Any m other
		// than 0 or 1 falls through to the third manager.
		if (m == 0)
			Audio578255_PlaylistManager.setLoadedPlaylist(p);
		else if (m == 1)
			Audio578257_PlaylistManager.setCurrentPlaylist(p);
		else
			Audio578260_PlaylistManager.setLoadedPlaylist(p);
	}

	static Playlist playlist(int m) {
		return m == 0 ? Audio578255_PlaylistManager.getLoadedPlaylist()
				: m == 1 ? Audio578257_PlaylistManager.getCurrentPlaylist() : Audio578260_PlaylistManager.getLoadedPlaylist();
	}

	static PlaylistStatus status(int m) {
		// Status is read through the application context rather than a service instance, so the
		// cancel test can still read it after the manager has been destroyed.
		return m == 0 ? Audio578255_PlaylistManager.readStatus(Host.app())
				: m == 1 ? Audio578257_PlaylistManager.readStatus(Host.app()) : Audio578260_PlaylistManager.readStatus(Host.app());
	}

	/** Builds the Audio578260 screen's playlist. */
	static Playlist.Builder builder() {
		Playlist.Builder builder = new Playlist.Builder(Host.app());
		// The expand test asserts that the expanded playlist's folder equals this name and its id
		// equals this class name, so both must survive expansion.
		builder.name = "Audio578260/playlist_1018601_612866_578260";
		builder.id = Audio578260.class.getName();
		return builder;
	}

	/** The collapsed playlist the Audio578260 screen hands over before EXPAND. */
	static Playlist compact() {
		return builder().build();
	}

	static Intent intent(int m, String action, String file) {
		// The action is PREFIXES[m] + "action." + the name, and the explicit component MANAGERS[m]
		// routes it to that manager. For example, m = 2 with "LOAD" gives
		// Audio578260_PlaylistManager's prefix followed by action.LOAD.
		Intent intent = new Intent(PREFIXES[m] + "action." + action, null, Host.app(), MANAGERS[m]);
		// A null file leaves FILENAME unset; the error test uses this to make SAVE fail with
		// ERROR_SAVING.
		if (file != null)
			intent.putExtra(EXTRA + "FILENAME", file);
		// EXPAND also names the four Audio578260 track arrays and asks for a save afterwards. That
		// is why a successful EXPAND broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
		if (action.equals("EXPAND")) {
			intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio578260_track_files);
			intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio578260_track_titles);
			intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio578260_track_descriptions);
			intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio578260_track_types);
			intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		}
		return intent;
	}

	/** Starts the intent, lets the manager handle it, and returns what it broadcast. */
	List<String> run(int m, Intent intent) {
		// Cleared first so the returned list holds only this job's broadcasts. The same list
		// object keeps receiving later broadcasts, so callers compare it at once.
		seen.get(m).clear();
		Host.app().startService(intent);
		// The assertions that follow run read the list immediately, so this call must leave the
		// started job finished.
		Host.runStartedServices();
		return seen.get(m);
	}

	static List<String> titles(Playlist p) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < p.size(); i++)
			titles.add(p.getItem(i).title);
		return titles;
	}

	static void write(String file, String text) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which overwrites any existing file of that name.
		FileOutputStream out = Host.app().openFileOutput(file, 0);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void eachManagerExpandsSavesLoadsAndSavesByIntent() throws Exception {
		// The service plays this playlist, so each expanded one takes its state.
		AudioServiceTest.registerMedia();
		// The service is created and set playing the same Audio578260 tracks before the loop,
		// because each expanded playlist is expected to take over its Playing state.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(builder().fromResources(Host.app(), R.array.Audio578260_track_files, R.array.Audio578260_track_titles,
				R.array.Audio578260_track_descriptions, R.array.Audio578260_track_types).build());
		service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
		Host.idle();
		// The expand's fourth item is asserted below to become the local server's served_low.wav
		// address, so the server must be up for every pass.
		HttpServer server = Host.serve((String) null);
		try {
			for (int m = 0; m < 3; m++) {
				// Each pass starts from the collapsed playlist, so no manager expands the previous
				// manager's result.
				setPlaylist(m, compact());
				// Each manager saves to its own m.json, so the LOAD that follows reads back
				// exactly what this manager wrote.
				assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, intent(m, "EXPAND", m + ".json")));
				assertEquals(PlaylistStatus.SAVED, status(m));
				Playlist expanded = playlist(m);
				assertEquals(AudioService.State.Playing, expanded.state);
				assertEquals(PlaylistScreensTest.EXPANDED, titles(expanded));
				assertEquals("http://localhost:8765/served_low.wav", expanded.getItem(3).uri);
				assertEquals(Audio578260.class.getName(), expanded.id);
				assertEquals("Audio578260/playlist_1018601_612866_578260", expanded.folder);

				// LOAD installs a new instance (assertNotSame) with the same titles, and the
				// status moves from SAVED to FRESH.
				assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(m, intent(m, "LOAD", m + ".json")));
				assertEquals(PlaylistStatus.FRESH, status(m));
				assertNotSame(expanded, playlist(m));
				assertEquals(PlaylistScreensTest.EXPANDED, titles(playlist(m)));

				assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", "copy.json")));
				assertEquals(PlaylistStatus.SAVED, status(m));
				// A delete that returns true proves SAVE wrote the file. It also keeps the next
				// pass from finding an earlier copy.
				assertTrue(Host.app().getFileStreamPath("copy.json").delete());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void eachManagerReportsItsErrors() throws Exception {
		// This text is not a playlist, so LOAD must fail with ERROR_LOADING rather than NOT_FOUND.
		write("bad.json", "not a playlist");
		// The timestamp is 60 000 ms old and is later loaded with MAX_AGE_MILLISECS 1000. Since 60
		// 000 > 1000, the file is reported STALE even though it parses.
		write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 60000) + ",\"items\":[]}");
		// Every fetch is answered with 404, so any EXPAND in this test fails at the fetch.
		HttpServer server = Host.serve(PlaylistScreensTest.NOT_FOUND);
		try {
			for (int m = 0; m < 3; m++) {
				assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, intent(m, "LOAD", "missing.json")));
				assertEquals(PlaylistStatus.NOT_FOUND, status(m));
				assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(m, intent(m, "LOAD", "bad.json")));
				assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
						run(m, intent(m, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)));

				// With no playlist set, both SAVE and EXPAND fail before anything is written.
				setPlaylist(m, null);
				assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(m, intent(m, "SAVE", "x.json")));
				assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(m, intent(m, "EXPAND", "x.json")));
				setPlaylist(m, compact());
				// With a playlist but no FILENAME extra, SAVE fails and records ERROR_SAVING.
				assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(m, intent(m, "SAVE", null)));
				assertEquals(PlaylistStatus.ERROR_SAVING, status(m));
				// EXPAND fails on the 404 fetch. Because saving only follows a successful expand,
				// x.json is never created, as asserted two lines below.
				assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(m, intent(m, "EXPAND", "x.json")));
				assertEquals(PlaylistStatus.ERROR_EXPANDING, status(m));
				assertFalse(Host.app().getFileStreamPath("x.json").exists());
			}
		} finally {
			server.stop(0);
		}
	}

	/** Waits until manager m has broadcast something, and returns it. */
	List<String> awaitBroadcast(int m) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each round so
		// broadcasts sent from the worker thread can reach the receivers. It returns the list even
		// if it is still empty, which leaves the caller's assertEquals to fail.
		for (int i = 0; i < 1000 && seen.get(m).isEmpty(); i++) {
			Thread.sleep(10);
			Host.idle();
		}
		return seen.get(m);
	}

	/** Starts job on a manager of its own, whose worker thread runs it. */
	ServiceController<?> start(int m, Intent job) {
		// A fresh service instance per job, built as an IntentService so its onStartCommand queues
		// the job on the worker thread and returns at once.
		ServiceController<?> manager = Robolectric.buildService(MANAGERS[m].asSubclass(IntentService.class)).create();
		seen.get(m).clear();
		return manager.withIntent(job).startCommand(0, 1);
	}

	/** CANCEL as the system delivers it: to onStartCommand; the manager stops itself and is destroyed. */
	void cancel(int m, ServiceController<?> manager) {
		// Delivered through onStartCommand with start id 2, outside the worker queue that is still
		// busy with the job. The manager is required to stop itself in response.
		manager.withIntent(intent(m, "CANCEL", null)).startCommand(0, 2);
		assertTrue(shadowOf(manager.get()).isStoppedBySelf());
		manager.destroy();
	}

	@Test
	public void cancelStopsALoadOrAnExpandUnderWay() throws Exception {
		// gate[0] counts down once the fetch reaches the server, and gate[1] holds the answer
		// back. Both are replaced on each pass, and the handler reads the current pair on every
		// request.
		final CountDownLatch[] gate = new CountDownLatch[2];
		HttpServer server = Host.serve(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				CountDownLatch asked = gate[0], answer = gate[1];
				asked.countDown();
				try {
					// The wait is capped at 10 s so a failing test cannot leave the server thread
					// blocked forever.
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				byte[] body = "#EXTM3U\nserved_low.wav\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		try {
			for (int m = 0; m < 3; m++) {
				// EXPAND: the M3U fetch waits for the test.
				gate[0] = new CountDownLatch(1);
				gate[1] = new CountDownLatch(1);
				setPlaylist(m, compact());
				ServiceController<?> manager = start(m, intent(m, "EXPAND", "cancelled.json"));
				// Blocks until the fetch is under way, so the cancel lands in the middle of the
				// expansion.
				assertTrue(gate[0].await(10, TimeUnit.SECONDS));
				cancel(m, manager);
				// The fetch is released only after the cancel. The manager must still report
				// CANCELLED_EXPANDING and save nothing.
				gate[1].countDown();
				assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), awaitBroadcast(m));
				assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
				assertFalse(Host.app().getFileStreamPath("cancelled.json").exists());

				// LOAD: opening a named pipe waits until the test opens it for writing.
				File pipe = new File(Host.app().getFilesDir(), "pipe.json");
				// mkfifo must exit with 0. The resulting named pipe makes the manager's open block
				// until a writer appears.
				assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
				manager = start(m, intent(m, "LOAD", "pipe.json"));
				// Waits up to about 10 s for the manager to reach LOADING, so the cancel arrives
				// while the open is blocked.
				for (int i = 0; i < 1000 && status(m) != PlaylistStatus.LOADING; i++)
					Thread.sleep(10);
				cancel(m, manager);
				// Opening the pipe for writing unblocks the reader. The content is a valid
				// playlist, so only the cancel can produce CANCELLED_LOADING.
				FileOutputStream out = new FileOutputStream(pipe);
				out.write("{\"timestamp\":1,\"items\":[]}".getBytes("UTF-8"));
				out.close();
				assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), awaitBroadcast(m));
				assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m));
				// Removing the pipe lets the next pass's mkfifo create it again; mkfifo fails on
				// an existing path.
				assertTrue(pipe.delete());
			}
		} finally {
			// Releases any handler still waiting if an assertion failed mid-pass, so no handler
			// thread stays blocked on the latch.
			gate[1].countDown();
			server.stop(0);
		}
	}
}
