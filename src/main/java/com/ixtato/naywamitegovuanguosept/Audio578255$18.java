package com.ixtato.naywamitegovuanguosept;

final class Audio578255$18 implements Runnable {
	Audio578255$18(final Audio578255 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio578255.resetTrackFields(this.audio);
		Audio578255.resetPlayback(this.audio);
		this.audio.itemTitle = this.item.title;
		this.audio.artist = "";
		this.audio.album = "";
		this.audio.year = "";
		this.audio.comment = "";
		this.audio.itemUrl = this.item.url;
		Audio578255.updateTrackDisplay(this.audio);
		this.audio.hasTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio578255 audio;
	final AudioItem item;
}
