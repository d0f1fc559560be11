package com.ixtato.naywamitegovuanguosept;

import android.widget.Toast;

final class Audio578257$19 implements Runnable {
	Audio578257$19(final Audio578257 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a long toast; no track fields are changed.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio578257 audio;
}
