/*
 * Callback that receives the result of a track tag lookup.
 */
package com.ixtato.naywamitegovuanguosept;

public interface TrackInfoListener {
	/** Called on the main thread; info is null when nothing could be read. */
	void onTrackInfo(TrackInfo info);
}
