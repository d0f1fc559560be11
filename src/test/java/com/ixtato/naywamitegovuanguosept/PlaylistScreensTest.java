/*
 * Runs the screens as the app wires them together: a screen goes through its activity lifecycle,
 * the manager services it started are run, and the manager's broadcasts are recorded as "NAME" or
 * "NAME STATUS" strings. The Audio578260 tests cover the first open (load fails, expand, save),
 * reuse of the saved file without fetching, re-expansion of a stale file, and the refresh menu
 * item with its spinner. record is shared with PlaylistManagersTest, which registers one per
 * manager.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens' playlist jobs, run as the app joins them: launch, manager intents, broadcasts, menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
	static final String FILE = "Audio578260_playlist.json";
	/**
	 * Expected rows after any successful Audio578260 expand, in order; PlaylistManagersTest
	 * compares against the same list.
	 */
	static final List<String> EXPANDED = Arrays.asList("Chime", "Beep", "Local Radio", "Served Low", "Served High");

	/** A manager's broadcasts as "NAME[ STATUS]". */
	static List<String> record(String prefix) {
		final List<String> seen = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		// Only these five broadcast names under the prefix are recorded; any other name a manager
		// sends is ignored.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		// Adding the default category lets broadcasts that carry it match, as well as those that
		// carry no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.ixtato.naywamitegovuanguosept.PlaylistManager.extra.STATUS");
				// Keeps the text after ".broadcast." (11 characters), which relies on the prefix
				// ending in a dot, and appends the status extra when present. For example, prefix
				// + "broadcast.ERROR" with status ERROR_SAVING becomes "ERROR ERROR_SAVING".
				seen.add(intent.getAction().substring(intent.getAction().indexOf(".broadcast.") + 11)
						+ (status != null ? " " + status : ""));
			}
		}, filter);
		return seen;
	}

	List<String> seen;

	@Before
	public void setUp() throws Exception {
		Host.freshBroadcasts();
		Host.bindServices();
		seen = record(Audio578260_PlaylistManager.getPrefix());
	}

	/** Answers 404 to everything: the M3U fetch fails. */
	static final HttpHandler NOT_FOUND = new HttpHandler() {
		public void handle(HttpExchange exchange) throws IOException {
			// A length of -1 sends the 404 with no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	};

	static List<String> rows(Activity screen) {
		return Host.rowTitles((RecyclerView) screen.findViewById(R.id.recycler));
	}

	static ActivityController<Audio578260> open60() {
		ActivityController<Audio578260> controller = Robolectric.buildActivity(Audio578260.class).setup();
		// setup has only queued the manager job that the screen started; this runs it so its
		// broadcasts and rows are in place when open60 returns.
		Host.runStartedServices();
		return controller;
	}

	@Test
	public void audio578257ListsItsFourArraysAndKeepsThemOnRotation() {
		ActivityController<Audio578257> controller = Robolectric.buildActivity(Audio578257.class).setup();
		List<String> tones = Arrays.asList("Low Tone", "Middle Tone", "High Tone", "Local Radio");
		assertEquals(tones, rows(controller.get()));
		// Recreating the activity, as a rotation does, must leave the same four rows.
		controller.recreate();
		Host.idle();
		assertEquals(tones, rows(controller.get()));
	}

	@Test
	public void audio578260ExpandsOnFirstOpenThenLoadsItsSavedFileWithoutFetching() throws Exception {
		HttpServer server = Host.serve((String) null);
		ActivityController<Audio578260> first;
		try {
			// The server is stopped right after the first open, so the second open can only
			// succeed by loading the saved file; any fetch would fail.
			first = open60();
		} finally {
			server.stop(0);
		}
		// No saved file exists yet, so LOAD reports NOT_FOUND. The screen then expands and saves
		// to FILE.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		assertEquals(EXPANDED, rows(first.get()));
		assertTrue(Host.app().getFileStreamPath(FILE).exists());
		first.pause().stop().destroy();
		// Runs whatever the teardown started before the recorded list is reset for the second
		// open.
		Host.runStartedServices();
		seen.clear();

		ActivityController<Audio578260> next = open60();
		// Only the first broadcast is checked: the saved file must load before anything else
		// happens.
		assertEquals("PLAYLIST_LOADED", seen.get(0));
		assertEquals(EXPANDED, rows(next.get()));
	}

	@Test
	public void audio578260ExpandsAStaleFileAgain() throws Exception {
		FileOutputStream out = Host.app().openFileOutput(FILE, 0);
		// The timestamp is 25 hours back (90 000 000 ms) and the id matches the screen. The screen
		// still reports STALE and expands again, replacing the single Old row.
		out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 25L * 3600 * 1000) + ",\"id\":\""
				+ Audio578260.class.getName() + "\",\"items\":[{\"title\":\"Old\",\"uri\":\"old.wav\",\"type\":\"file\"}]}").getBytes("UTF-8"));
		out.close();
		HttpServer server = Host.serve((String) null);
		try {
			Audio578260 screen = open60().get();
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
			assertEquals(EXPANDED, rows(screen));
		} finally {
			server.stop(0);
		}
	}

	/** Taps the refresh item: the spinner stands on the action bar until the manager answers. */
	List<String> refresh(Audio578260 screen) {
		Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
		MenuItem item = bar.getMenu().findItem(R.id.refresh);
		seen.clear();
		bar.getMenu().performIdentifierAction(R.id.refresh, 0);
		// While the manager's job is still pending, the item shows an action view as its spinner;
		// once the job has run, the view is cleared again.
		assertNotNull(item.getActionView());
		Host.runStartedServices();
		assertNull(item.getActionView());
		return seen;
	}

	@Test
	public void audio578260RefreshSpinsUntilExpandedOrErrorExpanding() throws Exception {
		HttpServer server = Host.serve((String) null);
		Audio578260 screen;
		try {
			screen = open60().get();
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), refresh(screen));
		} finally {
			server.stop(0);
		}
		// The second refresh hits 404 and reports ERROR_EXPANDING. The rows from the earlier
		// expansion must stay on screen.
		server = Host.serve(NOT_FOUND);
		try {
			assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), refresh(screen));
		} finally {
			server.stop(0);
		}
		assertEquals(EXPANDED, rows(screen));
	}
}
