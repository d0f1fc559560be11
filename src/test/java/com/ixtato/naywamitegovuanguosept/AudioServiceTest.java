/*
 * Tests AudioService under Robolectric by handing it start intents and reading back the local
 * broadcasts it sends. setUp registers every bundled asset and the stream URL with
 * ShadowMediaPlayer as 3000 ms media, records each player shadow as it is created, builds the
 * service and gives it a sequential, non-repeating tone playlist. send clears the recorded
 * broadcasts, delivers one command, drains the main looper and returns what was heard, so each
 * assertion sees only what that command caused. Time moves forward only through idleFor, which is
 * what lets a shadow player reach its track end.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service's rules: its states and broadcasts, the advance at a track's end, the retry of a failed prepare. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Actions, broadcasts and extras all share this prefix, followed by "audio.action.",
	 * "broadcast." or "extra." and the name.
	 */
	static final String PREFIX = "com.ixtato.naywamitegovuanguosept.";
	/**
	 * Every registered medium lasts this long, so idling TRACK_MS carries a track from its start
	 * to its completion; PlaybackScreenTest also checks it as the seek bar maximum.
	 */
	static final int TRACK_MS = 3000;

	private AudioService service;
	private Playlist playlist;
	/**
	 * Each entry is a broadcast's action suffix, plus a colon and the value of the last matching
	 * extra, for example "STATE_CHANGED:Playing".
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Filled in creation order by the create listener, so its size counts how many times the
	 * service tried to prepare a player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** Gives ShadowMediaPlayer every bundled asset (as the service opens it, by file descriptor) and the given URLs. */
	static void registerMedia(String... urls) throws IOException {
		// The key depends only on the offset and ignores the descriptor itself, so a key built
		// here matches the one produced when the service later sets the same asset's descriptor
		// and offset as its data source.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		// The asset folders of the two screens.
		for (String folder : new String[] {"Audio578257/playlist_1018601_612866_578257",
				"Audio578260/playlist_1018601_612866_578260"}) {
			for (String name : Host.app().getAssets().list(folder)) {
				// The descriptor is opened only to learn the asset's start offset inside the
				// package, and it is closed right after.
				AssetFileDescriptor afd = Host.app().getAssets().openFd(folder + "/" + name);
				// The MediaInfo gives a duration of TRACK_MS and a preparation delay of 0, so
				// Preparing and Playing both arrive within a single idle.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
						new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
				afd.close();
			}
		}
		// A URL that is not registered here stays unknown to the shadow player and fails to
		// prepare.
		for (String url : urls)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
	}

	/**
	 * Moves the main looper's clock forward by ms and runs every task that falls due, whereas
	 * Host.idle runs only tasks that are already due.
	 */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Before
	public void setUp() throws IOException {
		// The stream is registered here so that the Local Radio entry prepares, unlike in
		// PlaybackScreenTest.
		registerMedia("http://localhost:8765/stream");
		// The listener has to be in place before the service builds its first player, or players
		// would miss it.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		service = Robolectric.buildService(AudioService.class).create().get();
		// In this playlist index 1 is "Middle Tone" and index 3, the stream, is the last entry.
		playlist = PlaylistTest.tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + action);
		// Broadcasts that carry CATEGORY_DEFAULT still match; broadcasts that carry no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager lives for the whole process, so a receiver left registered would
		// keep recording in later tests.
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String extra = "";
				// When an intent carries several of these extras, the last one in this order wins.
				// An extra holding an empty string yields a trailing colon, as after STOP, and a
				// broadcast with none of them has no colon at all.
				for (String name : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
					if (intent.hasExtra(PREFIX + "extra." + name))
						extra = ":" + intent.getExtras().get(PREFIX + "extra." + name);
				heard.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + extra);
			}
		};

	/**
	 * TRACK_INDEX is always sent; -1 is passed for commands that do not use it. The list returned
	 * is the heard field itself, not a copy.
	 */
	private List<String> send(String action, int index) {
		heard.clear();
		Intent intent = new Intent(PREFIX + "audio.action." + action);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		Host.idle();
		return heard;
	}

	@Test
	public void commandsChangeStateAndBroadcastEachChange() {
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Middle Tone", "STATE_CHANGED:Preparing",
				"STATE_CHANGED:Playing"), send("PLAY", 1));
		// Advancing one second first means the pause happens at a nonzero position.
		idleFor(1000);
		assertEquals(Arrays.asList("STATE_CHANGED:Paused"), send("PAUSE", -1));
		int pausedAt = service.getCurrentPosition();
		// PLAY for the index that is already paused resumes the track: no TRACK_CHANGED broadcast,
		// and the position is unchanged.
		assertEquals(Arrays.asList("STATE_CHANGED:Playing"), send("PLAY", 1));
		assertEquals(pausedAt, service.getCurrentPosition());

		// seekTo is called directly rather than through send, so the list is cleared by hand.
		heard.clear();
		service.seekTo(2000);
		Host.idle();
		assertEquals(Arrays.asList("POSITION_CHANGED:2000"), heard);
		assertEquals(2000, service.getCurrentPosition());

		// STOP clears the now-playing text, and afterwards the position reads -1.
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), send("STOP", -1));
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void trackEndMovesOnAsTheRepeatModeSays() {
		// Index 3 is the last entry, so with repeat OFF playback stops at its end and the index
		// stays at 3.
		send("PLAY", 3);
		idleFor(TRACK_MS);
		assertEquals("OFF stops after the last", AudioService.State.Stopped, service.getState());
		assertEquals(3, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		idleFor(TRACK_MS);
		// With ONE_TRACK the same track starts over, so the start sequence appears twice in the
		// list: send cleared it only before the first start.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Middle Tone", "STATE_CHANGED:Preparing",
				"STATE_CHANGED:Playing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Middle Tone",
				"STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), heard);
		assertEquals(1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 3);
		idleFor(TRACK_MS);
		// With ALL_TRACKS playback wraps from the last index, 3, back to 0 and keeps playing.
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void failedPrepareIsRetriedThenReported() {
		// This bypasses send so the looper is not drained first, and the error reaches the first
		// player before the service's next step. The service then builds a second player, which
		// succeeds and leaves retryCount back at 0.
		service.onStartCommand(new Intent(PREFIX + "audio.action.PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1), 0, 1);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.idle();
		assertEquals(2, players.size());
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(0, service.retryCount);

		// From now on the shadow player throws IOException("refused") for the stream, and every
		// attempt fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("refused"));
		players.clear();
		List<String> sent = send("PLAY", 3);
		// Four players means one attempt followed by three retries; after that the service stops
		// and its last broadcast is the error text.
		assertEquals("tried once and retried three times", 4, players.size());
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(sent.toString(), sent.get(sent.size() - 1).equals("ERROR:Unable to play Local Radio: refused"));

		// A track the service starts itself right after that failure gets its own retries.
		players.clear();
		// The start id differs from the earlier commands. Two players and Playing show that the
		// exhausted retries of the stream did not leave this track without a retry.
		service.onStartCommand(new Intent(PREFIX + "audio.action.PREVIOUS"), 0, 2);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.idle();
		assertEquals(2, players.size());
		assertEquals(AudioService.State.Playing, service.getState());
	}
}
