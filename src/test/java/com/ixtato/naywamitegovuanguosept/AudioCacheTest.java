/*
 * Tests the download cache end to end under Robolectric. A local HTTP server started through
 * Host.serve answers the downloads. Robolectric only records services that are started, so run()
 * takes each recorded intent and runs the matching service by hand. Broadcasts on the local
 * broadcast manager are collected in events, and await keeps calling run() until the expected one
 * arrives. Started intents are kept in started, so count can tell how many times a service or
 * action was requested. Some tests open screens and use their context menus to check how the cache
 * works with playback.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** The download cache: AudioCacheService with the downloader, loader, saver and updater it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action name and extra key used here.
	 */
	private static final String X = "com.ixtato.naywamitegovuanguosept.";
	/**
	 * Points at the local server that setUp starts through Host.serve.
	 */
	private static final String URL = "http://localhost:8765/track.wav";

	/**
	 * Every AudioCache broadcast received so far. await removes each one it matches, so one event
	 * is never matched twice.
	 */
	private final List<Intent> events = new ArrayList<Intent>();
	/**
	 * Intents run by run(), in order, for count to inspect.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	private AudioCacheService service;
	/**
	 * One FileDownloader is kept across starts, as the system keeps a running service, so its
	 * queue and cancel state carry over between commands; tearDown destroys it.
	 */
	private ServiceController<FileDownloader> downloader;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// The body has the form StreamMetadata.parse reads: six numbers followed by a title.
		server = Host.serve("1,1,1,1,1,128,Song");
		// Services of earlier tests, never destroyed, would still answer the downloader's broadcasts.
		Host.freshBroadcasts();
		// filter() also adds CATEGORY_DEFAULT, so broadcasts that carry that category still match.
		IntentFilter filter = filter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE",
				"DELETED", "LOADED", "SAVED"})
			filter.addAction(X + "AudioCache.broadcast." + name);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		}, filter);
		// Built directly and not bound. Tests that need screens destroy it and use
		// Host.cacheService instead.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Stops at once, so the next test's server can take the port.
		server.stop(0);
		if (downloader != null)
			downloader.destroy();
	}

	/** Runs each service started so far as the system would, until none is left. */
	private void run() throws Exception {
		// Idles the main looper first, so work posted by the last step can start its services.
		Host.idle();
		// Each pass takes one started intent and idles again, because a service may start others
		// or post work to the main thread.
		for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; Host.idle()) {
			started.add(i);
			Class<?> c = Class.forName(i.getComponent().getClassName());
			if (c == FileDownloader.class) {
				// Created once and then given each intent through startCommand; the growing size
				// of started serves as the start id.
				if (downloader == null)
					downloader = Robolectric.buildService(FileDownloader.class, i).create();
				downloader.withIntent(i).startCommand(0, started.size());
			} else if (c == AudioCacheLoader.class)
				Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
			else if (c == AudioCacheSaver.class)
				Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
			else if (c == AudioCacheUpdater.class)
				Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
			else if (c == Audio578260_PlaylistManager.class)
				Robolectric.buildService(Audio578260_PlaylistManager.class, i).create().get().onHandleIntent(i);
			else if (c == AudioService.class)
				Host.audioService.onStartCommand(i, 0, 1);
		}
	}

	/** Runs the services until an AudioCache broadcast of that name carrying all the values arrives. */
	private Intent await(String name, String... values) throws Exception {
		// Polls up to 500 times, 20 ms apart (about 10 s), and runs the services on each pass,
		// because downloads finish on other threads.
		for (int n = 0; n < 500; n++, Thread.sleep(20)) {
			run();
			for (Intent event : events) {
				Bundle extras = event.getExtras();
				List<Object> found = new ArrayList<Object>();
				// Values are compared with every extra whatever its key, so each value passed in
				// must equal the value of some extra.
				for (String key : extras.keySet())
					found.add(extras.get(key));
				if (event.getAction().equals(X + "AudioCache.broadcast." + name) && found.containsAll(Arrays.asList(values))) {
					// The return right after the removal ends the loop, so the list is not
					// iterated again after it changes.
					events.remove(event);
					return event;
				}
			}
		}
		// Fails the test once the polling time is used up.
		throw new AssertionError(name + Arrays.toString(values) + " never broadcast");
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// Added to every filter built here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** How many started intents had that action or went to that class. */
	private int count(String name) {
		int n = 0;
		for (Intent i : started)
			n += name.equals(i.getAction()) || i.getComponent().getClassName().equals(name) ? 1 : 0;
		return n;
	}

	private static Intent intent(String action, String uri) {
		// Explicit intent to AudioCacheService that carries the track URL in the FROM_URI extra.
		return new Intent(X + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", uri);
	}

	/** Makes uri a cached entry whose file exists, as a finished download leaves it. */
	private String cached(String uri) throws IOException {
		// Gives the entry the path makePath derives for the URL, flags it as downloaded and
		// creates an empty file at that path.
		service.cache.setPath(uri, service.cache.makePath(uri));
		service.setItemFlag(uri, true);
		String path = service.getCachePath(uri);
		// The cache folder may not exist yet in a fresh test run.
		new File(path).getParentFile().mkdirs();
		new FileOutputStream(path).close();
		return path;
	}

	@Test
	public void downloadContextActionCachesTheTrackAndAutoPlaysIt() throws Exception {
		// The unbound service from setUp is replaced by the bound services the screen uses.
		service.onDestroy();
		Host.bindServices();
		Audio578260 screen = Robolectric.buildActivity(Audio578260.class).setup().get();
		run();
		// The row at index 3 must show the served track before the menu is used.
		assertEquals("Served Low", Host.rowTitles((RecyclerView) screen.findViewById(R.id.recycler)).get(3));
		final NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Integer> progress = new ArrayList<Integer>();
		// Records the download notification's progress at each PROGRESS broadcast, so the last
		// value can be compared with the file size.
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
						.getInt(Notification.EXTRA_PROGRESS));
			}
		}, filter(X + "FileDownloader.broadcast.PROGRESS"));
		String uri = "http://localhost:8765/served_low.wav";
		// Gives the player a 1000 ms duration for this URL, so playback can start once the
		// download ends.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only intents started from here on are counted.
		started.clear();

		// Group 11 (download) is handled, though this build's track menu does not offer it.
		RoboMenuItem download = new RoboMenuItem(3);
		download.setGroupId(11);
		// The item id 3 picks the track at index 3, the row checked above.
		screen.onContextItemSelected(download);
		// Choosing the item queues the download at once, before any service runs.
		assertEquals(CacheItem.Status.QUEUED, Host.cacheService.getCacheItem(uri).status);
		// The playback service was restarted meanwhile and holds no playlist.
		Host.audioService = Robolectric.buildService(AudioService.class).create().get();
		Intent downloaded = await("DOWNLOADED", uri);
		// One more run lets the services started after DOWNLOADED do their work: the playlist load
		// and the automatic play.
		run();

		File file = new File(Host.cacheService.getCachePath(uri));
		assertEquals(file.getPath(), downloaded.getStringExtra(X + "extra.TO_PATH"));
		assertEquals(new File(Host.app().getCacheDir(), "audio"), file.getParentFile());
		// The server sends this asset for the URL, so the cached file must have the asset's
		// length.
		assertEquals(Host.app().getAssets().openFd("Audio578257/playlist_1018601_612866_578257/tone_low.wav").getLength(),
				file.length());
		// The last progress notification must report the full length.
		assertEquals(file.length(), (long) progress.get(progress.size() - 1));
		assertTrue(Host.cacheService.getCacheItem(uri).downloaded);
		assertEquals(CacheItem.Status.DOWNLOADED, Host.cacheService.getCacheItem(uri).status);
		// The restarted player holds no playlist, so the playlist must be loaded exactly once
		// before playback starts.
		assertEquals(1, count(X + "Audio578260.PlaylistManager.action.LOAD"));
		assertEquals(uri, Host.audioService.getCurrentItem().uri);
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
	}

	@Test
	public void openingEachScreenSyncsItsTracksEntriesWithTheFilesAndThePlayer() throws Exception {
		service.onDestroy();
		Host.bindServices();
		// Works on the bound cache service and its own map file, so the entries set below are the
		// ones the screens see.
		service = Host.cacheService;
		service.setCurrentFile("audio_cache.dat");
		run();
		String[][] tracks = {{"tone_low.wav", "tone_mid.wav", "tone_high.wav"},
				{"chime.wav", "beep.wav", "http://localhost:8765/stream"}};
		List<Class<? extends Activity>> screens = Arrays.asList(Audio578257.class, Audio578260.class);
		for (int i = 0; i < screens.size(); i++) {
			// For each screen, gone is recorded as cached but its file is deleted; there has a
			// file but its flag is cleared; stale is marked PLAYING with no player behind it.
			String gone = tracks[i][0], there = tracks[i][1], stale = tracks[i][2];
			new File(cached(gone)).delete();
			cached(there);
			service.setItemFlag(there, false);
			service.setItemStatus(there, CacheItem.Status.DOWNLOADED);
			service.setItemStatus(stale, CacheItem.Status.PLAYING);

			// Opening the screen must correct all three: the missing file clears downloaded, the
			// present file sets it, and the entry that is not playing drops to STOPPED.
			Robolectric.buildActivity(screens.get(i)).setup();
			// The stale status changes only on later passes of the services, so the test polls for
			// it.
			for (int n = 0; n < 500 && service.getCacheItem(stale).status == CacheItem.Status.PLAYING; n++, Thread.sleep(20))
				run();
			assertFalse(service.getCacheItem(gone).downloaded);
			assertTrue(service.getCacheItem(there).downloaded);
			assertEquals(CacheItem.Status.STOPPED, service.getCacheItem(stale).status);
		}
	}

	@Test
	public void failedDownloadsEndAsErrorWithTheirMessage() throws Exception {
		String missing = "http://localhost:8765/missing.mp3", page = "http://localhost:8765/7.html";
		// A path the server does not have ends in an ERROR broadcast whose message carries the
		// HTTP status.
		service.onStartCommand(intent("DOWNLOAD", missing), 0, 1);
		assertEquals("HTTP 404 Not Found", await("ERROR", missing).getStringExtra(X + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);

		// The status page is refused because of its content type, and the entry is not marked
		// downloaded.
		service.onStartCommand(intent("DOWNLOAD", page), 0, 2);
		assertEquals("Unacceptable content type: text/html", await("ERROR", page).getStringExtra(X + "extra.ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
		assertFalse(service.getCacheItem(page).downloaded);
	}

	@Test
	public void cancelStopsAQueuedAndARunningDownload() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// Sends half of the promised 16384 bytes, then holds back the rest until release is
		// counted down or 10 s pass, so the first download stays running.
		server.createContext("/slow.wav", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, 16384);
				OutputStream out = exchange.getResponseBody();
				try {
					out.write(new byte[8192]);
					out.flush();
					release.await(10, TimeUnit.SECONDS);
					out.write(new byte[8192]);
					out.close();
				} catch (Exception e) {
					// The client went away.
				}
			}
		});
		String running = "http://localhost:8765/slow.wav";
		try {
			// Two downloads are requested; the second waits while the first is in progress.
			service.download(running);
			service.download(URL);
			await("DOWNLOADING", running);

			// Cancelling the queued download must leave the running one untouched.
			service.cancelDownload(URL);
			await("STATUS_CHANGE", URL, "CANCELLED");
			assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(running).status);

			// The running download is cancelled mid-transfer. Releasing the server afterwards lets
			// the blocked read return, after which CANCELLED is reported.
			service.cancelDownload(running);
			run();
			release.countDown();
			await("STATUS_CHANGE", running, "CANCELLED");
			// Neither cancelled download leaves a file behind.
			assertFalse(new File(service.getCachePath(running)).exists());
			assertFalse(new File(service.getCachePath(URL)).exists());
		} finally {
			// Frees the server thread if an assertion failed before the countdown.
			release.countDown();
		}
	}

	@Test
	public void offlineNothingIsQueuedAndACachedFileAnswersAlreadyInCache() throws Exception {
		service.setCurrentFile("downloads.dat");
		run();
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored later in the test.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Reports a disconnected Wi-Fi network as the active one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Offline, an unknown URL is refused and no entry is created for it.
		assertFalse(service.download(URL));
		assertFalse(service.isTracked(URL));

		String path = cached(URL);
		// A cached file is answered from the cache even offline, and FileDownloader is never
		// started.
		assertTrue(service.download(URL));
		assertEquals(path, await("ALREADY_IN_CACHE", URL).getStringExtra(X + "extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(URL).status);
		assertEquals(0, count(FileDownloader.class.getName()));

		// Neither answer counts as a running download: the next real one ends the foreground and saves.
		shadowOf(cm).setActiveNetworkInfo(online);
		String other = "http://localhost:8765/other.wav";
		service.download(other);
		await("DOWNLOADED", other);
		await("SAVED", "downloads.dat");
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(AudioCacheLoader.readMap(Host.app(), "downloads.dat").isCached(other));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String path = cached(URL);
		// DELETE removes the file and the cached mark but keeps the entry, with status READY.
		service.onStartCommand(intent("DELETE", URL), 0, 1);
		assertEquals(path, await("DELETED", URL).getStringExtra(X + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(URL));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(URL).status);
	}

	@Test
	public void resetPositionContextActionClearsTheSavedPosition() {
		service.onDestroy();
		Host.bindServices();
		Audio578257 screen = Robolectric.buildActivity(Audio578257.class).setup().get();
		Host.idle();
		// The track at index 1 of the playlist the screen loaded gets a saved position, which the
		// menu action below must clear.
		String uri = Host.audioService.getPlaylist().getItemUri(1);
		Host.cacheService.setItemProgress(uri, 42000);

		// Group 18 (reset position) likewise.
		RoboMenuItem reset = new RoboMenuItem(1);
		reset.setGroupId(18);
		screen.onContextItemSelected(reset);
		assertEquals(0, Host.cacheService.getCacheItem(uri).progress);
	}

	@Test
	public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
		service.setCurrentFile("saved.dat");
		run();
		// Sets a status and a progress in the current map for the save to write.
		service.setItemStatus(URL, CacheItem.Status.PLAYING);
		service.setItemProgress(URL, 1500);
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
		// The saver writes the map; the track pauses before its SAVED reply arrives.
		Intent save = shadowOf(Host.app()).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// Leaves a short gap, so the status change comes after the write.
		Thread.sleep(5);
		service.setItemStatus(URL, CacheItem.Status.PAUSED);
		await("SAVED", "saved.dat");
		// With ONLY_IF_CHANGED, this second save must still write, because PAUSED was set after
		// the first write; the file then holds PAUSED.
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 1);
		await("SAVED", "saved.dat");
		assertEquals(CacheItem.Status.PAUSED, AudioCacheLoader.readMap(Host.app(), "saved.dat").getStatus(URL));
		assertEquals(1500, AudioCacheLoader.readMap(Host.app(), "saved.dat").getItem(URL).progress);

		// LOAD_CACHE must replace the map object with the one registered under the file name,
		// holding the saved values.
		AudioCacheMap before = service.cache;
		service.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 2);
		await("LOADED", "saved.dat");
		assertNotSame(before, service.cache);
		assertSame(AudioCacheService.getCache("saved.dat"), service.cache);
		assertEquals(CacheItem.Status.PAUSED, service.getCacheItem(URL).status);
		assertEquals(1500, service.getCacheItem(URL).progress);
	}

	@Test
	public void setCurrentFileSwitchesFilesAndSavesTheOneLeft() throws Exception {
		service.setCurrentFile("first.dat");
		run();
		// Changing files saves first.dat with this entry; second.dat starts without it.
		service.setItemStatus(URL, CacheItem.Status.STOPPED);
		service.setCurrentFile("second.dat");
		run();
		assertFalse(service.isTracked(URL));
		assertEquals(CacheItem.Status.STOPPED, AudioCacheLoader.readMap(Host.app(), "first.dat").getStatus(URL));

		// Switching back gives the entry at once, without running the loader.
		service.setCurrentFile("first.dat");
		assertEquals(CacheItem.Status.STOPPED, service.getCacheItem(URL).status);
	}

	@Test
	public void mergeFileFoldsAnOldFileInDeletesItAndNeverAsksAgain() throws Exception {
		// Writes old.dat holding one STOPPED entry; the map has no delete listener.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("http://localhost:8765/old.wav", CacheItem.Status.STOPPED);
		AudioCacheSaver.writeMap(Host.app(), "old.dat", old);
		service.setCurrentFile("current.dat");
		run();
		service.setItemStatus(URL, CacheItem.Status.PAUSED);

		// Merging adds old.dat's entries to the current map, keeps the current entries and keeps
		// the current map object.
		service.mergeFile("old.dat");
		await("LOADED", "old.dat");
		assertEquals(CacheItem.Status.STOPPED, service.getCacheItem("http://localhost:8765/old.wav").status);
		assertEquals(CacheItem.Status.PAUSED, service.getCacheItem(URL).status);
		assertSame(AudioCacheService.getCache("current.dat"), service.cache);
		File file = Host.app().getFileStreamPath("old.dat");
		// The file is deleted by later work on the main looper, so the looper is idled until the
		// file is gone.
		for (int n = 0; n < 500 && file.exists(); n++, Thread.sleep(20))
			Host.idle();
		assertFalse(file.exists());

		// A second merge of the same file name must start no loader.
		int loads = count(AudioCacheLoader.class.getName());
		service.mergeFile("old.dat");
		run();
		assertEquals(loads, count(AudioCacheLoader.class.getName()));
	}

	@Test
	public void aDownloadFinishedForAnotherFileIsRecordedInThatFile() throws Exception {
		service.setCurrentFile("before.dat");
		run();
		service.download(URL);
		service.setCurrentFile("after.dat");
		await("DOWNLOADED", URL);

		assertEquals(1, count(AudioCacheUpdater.class.getName()));
		AudioCacheMap recorded = AudioCacheLoader.readMap(Host.app(), "before.dat");
		assertTrue(recorded.isCached(URL));
		assertTrue(new File(recorded.getPath(URL)).exists());
		assertFalse(service.isTracked(URL));
	}

	@Test
	public void mapStatusChangesReachTheListener() {
		AudioCacheMap map = new AudioCacheMap(null);
		final List<String> heard = new ArrayList<String>();
		map.statusListener = new StatusListener() {
			public void onStatusChanged(String url, CacheItem.Status status) {
				heard.add(url + " " + status);
			}
		};
		assertEquals(CacheItem.Status.NONE, map.getItem(URL).status);
		assertFalse(map.isTracked(URL));
		// Every setStatus call is reported, even a repeated one; setFlag calls are not reported.
		map.setStatus(URL, CacheItem.Status.QUEUED);
		map.setStatus(URL, CacheItem.Status.QUEUED);
		map.setFlag(URL, true);
		map.setFlag(URL, true);
		map.setStatus(URL, CacheItem.Status.DOWNLOADED);
		assertEquals(Arrays.asList(URL + " QUEUED", URL + " QUEUED", URL + " DOWNLOADED"), heard);
		assertTrue(map.isCached(URL));
	}

	@Test
	public void mapMergeTakesTheOtherEntriesAndDeletesReplacedFiles() throws Exception {
		final List<String> deleted = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
			public void onDelete(String key, String path, boolean success) {
				deleted.add(key + " " + success);
			}
		});
		String kept = "http://localhost:8765/kept.wav";
		map.setStatus(kept, CacheItem.Status.PAUSED);
		// The file is created at whatever path the map reports, so the merge has a real file to
		// delete.
		map.setPath(URL, "/x/stale.wav");
		File stale = new File(map.getPath(URL));
		stale.getParentFile().mkdirs();
		new FileOutputStream(stale).close();
		AudioCacheMap newer = new AudioCacheMap(null);
		newer.setPath(URL, newer.makePath(URL));
		newer.setFlag(URL, true);

		// The newer entry replaces the URL's entry: the replaced file is deleted and reported once
		// with success true, and the kept entry stays as it was.
		map.mergeFrom(newer);
		// The deletion is reported by later work, so the test polls for it.
		for (int n = 0; n < 500 && deleted.isEmpty(); n++, Thread.sleep(20))
			Host.idle();
		assertEquals(Arrays.asList(URL + " true"), deleted);
		assertFalse(stale.exists());
		assertTrue(map.isCached(URL));
		assertEquals(newer.makePath(URL), map.getPath(URL));
		assertEquals(CacheItem.Status.PAUSED, map.getStatus(kept));
		// Changing newer after the merge does not change map, which shows the merge copied the
		// entry.
		newer.setFlag(URL, false);
		assertTrue(map.isCached(URL));
	}

	@Test
	public void mapPathsLieInTheCacheFolderNamedAfterTheUrl() {
		AudioCacheMap map = new AudioCacheMap(null);
		File folder = new File(Host.app().getCacheDir(), "audio");
		// Paths lie in the audio cache folder and keep the URL's extension in lower case, without
		// the query. Two URLs with the same file name get different paths, and a URL without an
		// extension gives a name without a dot.
		String path = map.makePath("http://localhost:8765/a/Song.MP3?x=1");
		assertEquals(folder, new File(path).getParentFile());
		assertTrue(path.endsWith(".mp3"));
		assertFalse(path.equals(map.makePath("http://localhost:8765/b/Song.MP3?x=1")));
		assertFalse(new File(map.makePath("http://localhost:8765/stream")).getName().contains("."));

		// An unknown URL, or one that has a status but no path, gives an empty path.
		assertEquals("", map.getPath(URL));
		map.setStatus(URL, CacheItem.Status.QUEUED);
		assertEquals("", map.getPath(URL));
		map.setPath(URL, path);
		assertEquals(path, map.getPath(URL));
		// A bare file name resolves inside the cache folder, while an absolute path elsewhere
		// gives an empty string.
		assertEquals(new File(folder, "name.wav").getPath(), map.getPath("name.wav"));
		assertEquals("", map.getPath("/elsewhere/name.wav"));
	}
}
