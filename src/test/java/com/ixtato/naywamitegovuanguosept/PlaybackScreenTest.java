/*
 * Runs every test once for each of the two audio screens, given as name, activity class and
 * track-descriptions array. setUp registers the served tracks but not the live stream, starts the
 * HTTP server with no status page and binds the services through Host, so a screen binds to them
 * in onStart. Each test opens the screen, acts through taps, buttons, menu items or touch events,
 * and after every action calls Host.runStartedServices so that the intents the screen started
 * reach AudioService before anything is asserted. tearDown destroys the activity, which takes its
 * receivers off the shared LocalBroadcastManager, and stops the server.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The playback jobs of both screens, through their controls, menus and rows, with the service bound as onStart binds it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreenTest {
	/**
	 * The first column only names each run of the tests.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Audio578257", Audio578257.class, R.array.Audio578257_track_descriptions},
				{"Audio578260", Audio578260.class, R.array.Audio578260_track_descriptions}});
	}

	private final Class<? extends AndromoActivity> screenClass;
	private final int descriptionsRes;
	private HttpServer server;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;
	private RecyclerView list;
	private List<String> titles;

	public PlaybackScreenTest(String name, Class<? extends AndromoActivity> screenClass, int descriptionsRes) {
		this.screenClass = screenClass;
		this.descriptionsRes = descriptionsRes;
	}

	@Before
	public void setUp() throws IOException {
		// The live stream stays unknown to the player, so it fails to prepare.
		AudioServiceTest.registerMedia("http://localhost:8765/served_low.wav", "http://localhost:8765/served_high.wav");
		// The cast picks the String overload; null makes /7.html answer 404.
		server = Host.serve((String) null);
		// Has to run before open, because the screen binds in onStart.
		Host.bindServices();
	}

	@After
	public void tearDown() {
		// The screen unregisters its receivers from the (process-wide) LocalBroadcastManager.
		if (controller != null)
			controller.pause().stop().destroy();
		// Frees port 8765 for the next test's server.
		server.stop(0);
	}

	private void open(Intent intent) {
		// setup takes the activity through create, start and resume, so by the time it returns the
		// screen has bound and sent what it starts with.
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		Host.runStartedServices();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Titles are captured after the started services have run; on a plain open no row is
		// playing yet, so they carry no marker.
		titles = Host.rowTitles(list);
	}

	private void tapRow(int index) {
		// Laying the list out again keeps the child index in step with the rows as they are now.
		Host.rowTitles(list);
		list.getChildAt(index).performClick();
		Host.runStartedServices();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		Host.runStartedServices();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * A row counts as current only while its view is activated; laying out first refreshes the
	 * children.
	 */
	private List<Integer> activatedRows() {
		Host.rowTitles(list);
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).isActivated())
				rows.add(i);
		return rows;
	}

	@Test
	public void tappingARowPlaysItAndTheTitleSeekBarTimesAndRowsFollow() {
		open(null);
		tapRow(1);
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		assertEquals(titles.get(1), text(R.id.track_title));
		// The playing row's title gets a play-symbol prefix, and its description comes from the
		// screen's array at the same index.
		assertEquals("\u25B6 " + titles.get(1), Host.rowTitles(list).get(1));
		assertEquals(screen.getResources().getStringArray(descriptionsRes)[1],
				((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText().toString());
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar's maximum is the track length in ms, and 3000 ms shows as "0:03".
		assertEquals(AudioServiceTest.TRACK_MS, bar.getMax());
		assertEquals("0:03", text(R.id.time_total));
		// After 2.1 s of playback the progress has passed 2000 ms and the time reads "0:02".
		AudioServiceTest.idleFor(2100);
		assertTrue(bar.getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes() {
		open(null);
		tapRow(0);
		AudioServiceTest.idleFor(1000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, Host.audioService.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// A paused row carries the pause-symbol prefix instead of the play symbol.
		assertEquals("\u275A\u275A " + titles.get(0), Host.rowTitles(list).get(0));
		// While paused the current time blinks: it is invisible 500 ms in and visible again 1000
		// ms in.
		AudioServiceTest.idleFor(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		AudioServiceTest.idleFor(500);
		assertTrue(shown(R.id.time_current));
		int pausedAt = Host.audioService.getCurrentPosition();

		click(R.id.play);
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		assertTrue(Host.audioService.getCurrentPosition() >= pausedAt);
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// After 1.5 s of playback the time is still shown, which means the blinking ended with the
		// pause.
		AudioServiceTest.idleFor(1500);
		assertTrue(shown(R.id.time_current));
	}

	@Test
	public void theMenuStopResetsToNoTrack() {
		open(null);
		tapRow(0);
		AudioServiceTest.idleFor(1000);
		// The menu item is clicked directly, so the started services are run by hand afterwards.
		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.runStartedServices();
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertEquals(titles.get(0), Host.rowTitles(list).get(0));
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		// The service holds another screen's playlist: nothing plays from this one.
		Playlist other = PlaylistTest.tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		other.id = "another screen";
		Host.audioService.setPlaylist(other);
		open(null);
		click(R.id.next);
		// The row that the first Next activates is taken as the starting point, whatever it is.
		int first = activatedRows().get(0);
		click(R.id.next);
		assertEquals(Arrays.asList(first + 1), activatedRows());
		click(R.id.prev);
		assertEquals(Arrays.asList(first), activatedRows());
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		assertEquals("another screen", Host.audioService.getPlaylist().id);

		// Tapping a row hands this screen's playlist to the service, and from then on next and
		// previous play tracks.
		tapRow(0);
		click(R.id.next);
		assertEquals(titles.get(1), Host.audioService.getNowPlayingText());
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		assertEquals(Arrays.asList(1), activatedRows());
		click(R.id.prev);
		assertEquals(titles.get(0), text(R.id.track_title));
		assertEquals(Arrays.asList(0), activatedRows());
	}

	@Test
	public void atATracksEndTheServiceMovesOnAsTheRepeatButtonSays() {
		open(null);
		// One click moves repeat from OFF to ONE_TRACK, as the cycle in the shuffle and repeat
		// test shows.
		click(R.id.indicator_repeat);
		tapRow(0);
		// 200 ms past the track's end the same track has started over, so playback is under a
		// second in and row 0 is still the current one.
		AudioServiceTest.idleFor(AudioServiceTest.TRACK_MS + 200);
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		assertTrue(Host.audioService.getCurrentPosition() < 1000);
		assertEquals(titles.get(0), text(R.id.track_title));
		assertEquals(Arrays.asList(0), activatedRows());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		open(null);
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		long now = SystemClock.uptimeMillis();
		// A tap at 60 % of the bar's width is expected to land past 1000 ms of the 3000 ms track,
		// since padding takes a little off the 1800 ms.
		float x = bar.getWidth() * 0.6f, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
		assertTrue(bar.getProgress() > 1000);
		assertEquals(bar.getProgress(), Host.audioService.getCurrentPosition());
		// The seek bar, the service position and the time text all agree on the dragged value.
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsCycleToastTintPersistAndCheckTheSubMenus() {
		open(null);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		ImageView play = (ImageView) screen.findViewById(R.id.play);
		// The screen stores its modes in this preferences file, which is read back after each
		// click.
		SharedPreferences prefs = screen.getSharedPreferences("com.ixtato.naywamitegovuanguosept.AudioActivity", Context.MODE_PRIVATE);
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		// Each click moves repeat on through ONE_TRACK, ALL_TRACKS and OFF. Each step must show
		// its toast, store the mode name under REPEAT_MODE, set the service's mode and check the
		// matching submenu item.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], Host.audioService.getRepeatMode());
			// The repeat icon takes the play button's tint while repeat is on and loses it when
			// repeat is OFF.
			assertEquals(modes[i] != Playlist.RepeatMode.OFF, play.getColorFilter().equals(repeat.getColorFilter()));
			assertTrue(preparedMenu().findItem(items[i]).isChecked());
		}
		// Shuffle starts untinted, and its tint follows the same rule as repeat.
		assertTrue(!play.getColorFilter().equals(shuffle.getColorFilter()));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, Host.audioService.getPlaylistMode());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, Host.audioService.getPlaylistMode());
		assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	/**
	 * Invalidating the menu and idling lets onPrepareOptionsMenu run with the new modes before the
	 * items are read.
	 */
	private Menu preparedMenu() {
		screen.invalidateOptionsMenu();
		Host.idle();
		return shadowOf(screen).getOptionsMenu();
	}

	@Test
	public void theMenuGoesToTheCurrentTrackAsItsCodeSaysAndHasNoShareItem() {
		open(null);
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, going to the current track only shows a toast.
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStartIntentsAutoPlayTrackPlaysOnceBound() {
		// The AutoPlayTrack extra asks for row 1 to play as soon as the service is bound.
		open(new Intent(Host.app(), screenClass).putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.State.Playing, Host.audioService.getState());
		// Here titles are captured after autoplay has begun, so row 1 already carries the play
		// marker in front of the shown title.
		assertEquals("\u25B6 " + text(R.id.track_title), titles.get(1));
	}

	@Test
	public void aTrackThatCannotBePreparedShowsTheErrorAsTitle() {
		open(null);
		// The row is found by its title, because its index differs between the two screens'
		// playlists.
		tapRow(titles.indexOf("Local Radio"));
		assertEquals(AudioService.State.Stopped, Host.audioService.getState());
		// The error text replaces the title; only its start is checked because the exception
		// message that follows can vary.
		assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Local Radio"));
	}
}
