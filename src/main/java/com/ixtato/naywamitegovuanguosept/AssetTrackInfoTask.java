/*
 * Runs one metadata read per task: the descriptor's byte range is handed to a
 * MediaMetadataRetriever, the tags are read, and the result goes back to the listener given at
 * construction.
 */
package com.ixtato.naywamitegovuanguosept;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is used; any further ones are neither read nor closed.
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// A retriever that rejects the range throws, and the listener then receives null
			// instead of an exception.
			return null;
		} finally {
			// Runs after success and failure alike, so both the retriever and the asset descriptor
			// are released on every path.
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResult(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
