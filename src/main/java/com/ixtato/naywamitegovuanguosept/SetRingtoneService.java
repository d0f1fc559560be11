/*
 * Runs on the IntentService worker thread. onHandleIntent calls setSound and then always
 * broadcasts the outcome locally, so a caller waiting for an answer always gets one. setSound
 * reads the track, the asset folder and the ringtone type from extras keyed with PREFIX. It
 * chooses the matching sounds directory under the app's external files folder, copies the asset
 * there, records the copy in the MediaStore and sets it as the system default for that type.
 */
package com.ixtato.naywamitegovuanguosept;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled (asset) track into the app's external sounds folder for the requested type,
 * registers it with the MediaStore and makes it the default ringtone, notification or alarm sound.
 * Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.ixtato.naywamitegovuanguosept.SetRingtoneService.";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays false when setSound returns early or throws, and false sends ERROR.
		boolean set = false;
		try {
			set = setSound(intent);
		} catch (IOException | SecurityException e) {
			// A missing asset, or no WRITE_SETTINGS grant
			Log.w(TAG, "Could not set the sound", e);
		}
		// The action is PREFIX plus RINGTONE_SET or ERROR. Receivers must list CATEGORY_DEFAULT in
		// their filter, because every category on an intent has to be in the filter for it to
		// match.
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(Intent intent) throws IOException {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// 0 matches none of the three RingtoneManager types, so a missing extra reaches the
		// default branch and returns false.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		// Only bundled files can be copied: live streams and remote files are refused.
		if (!item.isAsset())
			return false;

		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return false;
		}
		// Null when external storage is unavailable.
		File dir = getExternalFilesDir(directory);
		if (dir == null)
			return false;

		// The copy keeps the asset's name, so copying the same track again overwrites the earlier
		// copy.
		File file = new File(dir, item.uri);
		try (InputStream in = getAssets().open(folder + "/" + item.uri);
				OutputStream out = new FileOutputStream(file)) {
			// Copies in 8 KiB chunks. Try-with-resources closes both streams even when the copy
			// fails, and the IOException then reaches onHandleIntent.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		// Exactly one of the three flags is true: the one for the chosen type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// A row left by an earlier copy of the same file is replaced.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// A null uri means the provider did not add the row, so no default is set and ERROR is
		// sent.
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null)
			return false;
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
