package com.ixtato.naywamitegovuanguosept;

final class Audio578255$17 implements TrackInfoListener {
	Audio578255$17(final Audio578255 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.audio.removeDialog(3);
		Audio578255.resetTrackFields(this.audio);
		this.audio.itemTitle = this.item.title;
		// A null info still completes the update, with artist, album and year set to empty
		// strings.
		if (info != null) {
			this.audio.artist = info.artist;
			this.audio.album = info.album;
			this.audio.year = info.year;
		} else {
			this.audio.artist = "";
			this.audio.album = "";
			this.audio.year = "";
		}
		// The comment is cleared whether or not info is present.
		this.audio.comment = "";
		this.audio.itemUrl = this.item.url;
		Audio578255.updateTrackDisplay(this.audio);
		this.audio.hasTrackInfo = true;
		Audio578255.resetPlayback(this.audio);
		this.audio.showDialog(2);
	}

	final Audio578255 audio;
	final AudioItem item;
}
