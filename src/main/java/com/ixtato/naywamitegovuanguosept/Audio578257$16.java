package com.ixtato.naywamitegovuanguosept;

/**
 * Only error codes -3 and -1 keep the error text; every other code is ignored and leaves errorText
 * unchanged.
 */
final class Audio578257$16 implements LoadListener.ResolveListener {
	Audio578257$16(final Audio578257 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(final LoadedPlaylistResult result) {
		this.audio.applyLoadedResult(this.item, result);
	}

	@Override
	public final void onError(final String errorText, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.audio.errorText = errorText;
				break;
		}
	}

	final Audio578257 audio;
	final AudioItem item;
}
