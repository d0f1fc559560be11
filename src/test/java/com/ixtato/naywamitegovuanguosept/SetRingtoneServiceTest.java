/*
 * Checks that the ringtone service copies an asset track to external storage, inserts a media row
 * for it and makes it the default sound of the given type. It also checks that a stream or a
 * missing asset does none of this and broadcasts ERROR instead. setSound calls onHandleIntent on
 * the test thread and pops the last broadcast. playlist must run first in each test, because it
 * replaces the media provider and registers the receiver that fills results.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.ixtato.naywamitegovuanguosept.SetRingtoneService.";
	/**
	 * Broadcast actions in arrival order; setSound removes the newest.
	 */
	private final List<String> results = new ArrayList<String>();

	/** Starts the service with the three extras the screens' setSoundFromItem puts; returns its broadcast. */
	private String setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(Host.app(), SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// onHandleIntent runs synchronously here, and Host.idle then delivers the broadcast. If
		// nothing was broadcast, results.remove(-1) throws.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		Host.idle();
		return results.remove(results.size() - 1);
	}

	private Playlist playlist() {
		// The app targets SDK 28 (legacy storage: a row names its file by _data). Robolectric's
		// FakeMediaProvider models scoped storage and refuses _data, so the resolver records instead.
		ShadowContentResolver.registerProviderInternal("media", null);
		// Only the two outcome actions are recorded, so each setSound returns either RINGTONE_SET
		// or ERROR.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		return PlaylistTest.tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
	}

	private ShadowContentResolver resolver() {
		return shadowOf(Host.app().getContentResolver());
	}

	@Test
	public void assetTrackBecomesTheAlarmSound() throws Exception {
		Playlist playlist = playlist();
		assertEquals(PREFIX + "RINGTONE_SET", setSound(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_ALARM));

		// The copy keeps the asset's file name and sits in the app's external Alarms directory for
		// TYPE_ALARM.
		File copy = new File(Host.app().getExternalFilesDir(Environment.DIRECTORY_ALARMS), "tone_mid.wav");
		try (InputStream in = Host.app().getAssets().open(playlist.folder + "/tone_mid.wav")) {
			// The buffer is sized from the copy. Reading exactly that many bytes and then hitting
			// end of stream shows the asset has the same length, and the final assertion shows it
			// has the same bytes.
			byte[] asset = new byte[(int) copy.length()];
			assertEquals(asset.length, in.read(asset));
			assertEquals(-1, in.read());
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
		}
		// The recorded insert names the copy by its absolute path in _data, carries the track
		// title and is flagged as an alarm.
		ShadowContentResolver.InsertStatement row = resolver().getInsertStatements().get(0);
		assertEquals(copy.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Middle Tone", row.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM);
		// The default alarm uri is the inserted row's uri plus a numeric id. Stripping a trailing
		// segment such as "/5" must give the insert uri back.
		assertEquals(row.getUri(), Uri.parse(alarm.toString().replaceFirst("/[0-9]+$", "")));
		// Only the requested type changes; the ringtone default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamOrMissingAssetSetsNothing() {
		Playlist playlist = playlist();
		// An asset type whose file is not in the folder, so the copy cannot be made.
		AudioItem missing = new AudioItem("Gone", "gone.wav", "", AudioItem.TrackType.ASSET);
		// Item 3 is the Local Radio stream, which has no file to copy.
		assertEquals(PREFIX + "ERROR", setSound(playlist.getItem(3), playlist.folder, RingtoneManager.TYPE_RINGTONE));
		assertEquals(PREFIX + "ERROR", setSound(missing, playlist.folder, RingtoneManager.TYPE_NOTIFICATION));

		// Neither failure inserts a row or sets a default.
		assertTrue(resolver().getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION));
	}
}
