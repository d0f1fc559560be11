/*
 * Checks Playlist's rules directly: play order under shuffle and sequential modes, next and
 * previous under each repeat mode, identity versus same-order comparison and item lookup, and a
 * write-then-read round trip through PlaylistFile. tones builds the four-track Audio578257
 * playlist the same way in every test, and SetRingtoneServiceTest reuses it. walk records the
 * indexes that next(MANUAL) visits.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Playlist rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/** Audio578257's four tracks, as the screen builds them. */
	static Playlist tones(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
		// Reads the four Audio578257 arrays in parallel. Item 1 is Middle Tone and item 3 is the
		// Local Radio stream, which other tests rely on.
		Playlist.Builder builder = new Playlist.Builder(Host.app()).fromResources(Host.app(), R.array.Audio578257_track_files,
				R.array.Audio578257_track_titles, R.array.Audio578257_track_descriptions, R.array.Audio578257_track_types);
		builder.name = "Audio578257/playlist_1018601_612866_578257";
		builder.id = Audio578257.class.getName();
		builder.playlistMode = mode;
		builder.repeatMode = repeat;
		return builder.build();
	}

	/** Play order from the current track on, following next(MANUAL). */
	static int[] walk(Playlist p) {
		// Takes size() steps, so on a four-track list it shows one full cycle. It leaves the
		// playlist advanced by those steps, which the next walk starts from.
		int[] order = new int[p.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = p.getCurrentIndex();
			p.next(Playlist.AdvanceType.MANUAL);
		}
		return order;
	}

	@Test
	public void shuffleReordersPlayOrderOnlyAndSequentialRestoresIt() {
		Playlist p = tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist same = tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertTrue(p.hasSameOrder(same));
		p.setCurrentIndex(2);
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// Shuffling from index 2 keeps the current track first in play order (order[0] == 2) and
		// visits all four once. Item 0 is still Low Tone, so only the play order changes, not the
		// item positions.
		p.shuffle();
		int[] order = walk(p);
		assertEquals(2, order[0]);
		int[] sorted = order.clone();
		java.util.Arrays.sort(sorted);
		assertArrayEquals(new int[] {0, 1, 2, 3}, sorted);
		assertEquals("Low Tone", p.getItem(0).title);
		assertTrue(p.hasSameOrder(p));
		assertFalse(p.hasSameOrder(same));

		p.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		// The shuffled walk ended back on index 2, so the sequential walk reads 2, 3, 0, 1. It
		// wraps past the end because MANUAL advances wrap even with repeat OFF.
		assertArrayEquals(new int[] {2, 3, 0, 1}, walk(p));
		assertTrue(p.hasSameOrder(same));
		// A playlist with different tracks never has the same order.
		assertFalse(p.hasSameOrder(new Playlist.Builder(Host.app()).fromResources(Host.app(), R.array.Audio578260_track_files,
				R.array.Audio578260_track_titles, R.array.Audio578260_track_descriptions, R.array.Audio578260_track_types).build()));
	}

	@Test
	public void nextAndPreviousFollowEachRepeatMode() {
		Playlist p = tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// From a freshly built list, one AUTOMATIC step returns true with index 0. previous from 0
		// wraps to 3. An AUTOMATIC step at the end with repeat OFF returns false and stays on 3,
		// while MANUAL wraps to 0.
		assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(3, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(3, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK makes an AUTOMATIC step replay the current track, while a MANUAL step still
		// moves on, here from 0 to 1.
		assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(3);
		// ALL_TRACKS lets an AUTOMATIC step wrap from the last index, 3, back to 0.
		assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());

		Playlist empty = new Playlist.Builder(Host.app()).build();
		// On an empty list both directions return false.
		assertFalse(empty.next(Playlist.AdvanceType.MANUAL));
		assertFalse(empty.previous());
	}

	@Test
	public void isSameAsComparesIdsMatchesInstancesAndIndexOfFindsItems() {
		Playlist p = tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist copy = tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// isSameAs compares ids, so two separate builds agree until one id changes, and null gives
		// false. matches holds only for the very same instance.
		assertTrue(p.isSameAs(copy));
		assertFalse(p.matches(copy));
		assertTrue(p.matches(p));
		copy.id = "other";
		assertFalse(p.isSameAs(copy));
		assertFalse(p.isSameAs(null));

		// indexOf finds an item only by instance, so the copy's equal item gives -1. indexOfUri
		// matches by uri string and returns -1 for an unknown or null uri.
		assertEquals(2, p.indexOf(p.getItem(2)));
		assertEquals(-1, p.indexOf(copy.getItem(2)));
		assertEquals(2, p.indexOfUri(copy.getItem(2).uri));
		assertEquals(-1, p.indexOfUri("none.wav"));
		assertEquals(-1, p.indexOfUri(null));
	}

	@Test
	public void fileKeepsEveryFieldTheCodeReads() throws Exception {
		// Non-default modes, extra text fields and index 1 are set so the round trip shows these
		// values are stored rather than defaulted.
		Playlist p = tones(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		p.description = "d";
		p.category = "c";
		p.author = "a";
		p.artwork = "w";
		p.setCurrentIndex(1);
		AudioItem item = p.getItem(3);
		item.artists = "Artist";
		item.album = "Album";
		item.year = "1999";
		Playlist.PlaylistFile written = new Playlist.PlaylistFile(p);
		written.write(Host.app(), "p.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(Host.app(), "p.json");
		Playlist r = file.createPlaylist(Host.app());
		// The timestamp written is read back unchanged and is nonzero.
		assertEquals(written.timestamp, file.timestamp);
		assertNotEquals(0, file.timestamp);
		assertEquals(p.id, r.id);
		assertEquals(p.name, r.name);
		assertEquals(p.folder, r.folder);
		assertEquals(p.description + p.category + p.author + p.artwork, r.description + r.category + r.author + r.artwork);
		assertSame(Playlist.PlaylistMode.SHUFFLE, r.playlistMode);
		assertSame(Playlist.RepeatMode.ALL_TRACKS, r.repeatMode);
		assertEquals(1, r.getCurrentIndex());
		assertEquals(p.size(), r.size());
		for (int i = 0; i < p.size(); i++) {
			AudioItem a = p.getItem(i), b = r.getItem(i);
			assertEquals(a.title + a.uri + a.description + a.artists + a.album + a.year,
					b.title + b.uri + b.description + b.artists + b.album + b.year);
			assertSame(a.trackType, b.trackType);
		}
		// The stream type must survive the file as STREAM for the Local Radio item.
		assertSame(AudioItem.TrackType.STREAM, r.getItem(3).trackType);
	}
}
