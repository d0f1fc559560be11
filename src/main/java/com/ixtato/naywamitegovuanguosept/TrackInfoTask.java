/*
 * Gives the tag lookup tasks a shared result path and shared helpers. Subclasses compute an Object
 * in doInBackground and handle it in onResult. readTags and release work on a
 * MediaMetadataRetriever that the subclass creates and sets up.
 */
package com.ixtato.naywamitegovuanguosept;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups. The result is handed to onResult on the main thread, unless the
 * task was cancelled: a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
	@Override
	protected final void onPostExecute(Object result) {
		if (!isCancelled())
			onResult(result);
	}

	protected abstract void onResult(Object result);

	/** Reads the tags from a retriever whose data source is set; null when every tag is empty. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A result with every tag empty counts as no information, so listeners get null instead of
		// a blank TrackInfo.
		if (info.title.length() == 0 && info.artist.length() == 0 &&
				info.album.length() == 0 && info.year.length() == 0)
			return null;
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Trims each tag and turns a missing tag into an empty string, which keeps the empty check
		// in readTags simple.
		return value != null ? value.trim() : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// release() declares IOException from API 29 on
			e.printStackTrace();
		}
	}
}
