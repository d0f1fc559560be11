package com.ixtato.naywamitegovuanguosept;

final class Audio578257$18 implements Runnable {
	Audio578257$18(final Audio578257 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio578257.resetTrackFields(this.audio);
		Audio578257.resetPlayback(this.audio);
		this.audio.itemTitle = this.item.title;
		this.audio.artist = "";
		this.audio.album = "";
		this.audio.year = "";
		this.audio.comment = "";
		this.audio.itemUrl = this.item.url;
		Audio578257.updateTrackDisplay(this.audio);
		this.audio.hasTrackInfo = true;
		this.audio.showDialog(2);
	}

	final Audio578257 audio;
	final AudioItem item;
}
