/*
 * Reads a track's tags from a URL on a background thread and hands the TrackInfo, or null, to the
 * listener.
 */
package com.ixtato.naywamitegovuanguosept;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL.
 */
public class UriTrackInfoTask extends TrackInfoTask<String> {
	private final TrackInfoListener listener;

	public UriTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is passed. A source that cannot be opened throws a
			// RuntimeException, which becomes a null result.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Releases the retriever on every path, after readTags has run.
			release(retriever);
		}
	}

	@Override
	protected void onResult(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
