package com.ixtato.naywamitegovuanguosept;

final class Audio578260$16 implements LoadListener.ResolveListener {
    final Audio578260 owner;

    final AudioItem item;

    Audio578260$16(final Audio578260 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onPlaylistLoaded(final LoadedPlaylistResult result) {
        Audio578260.applyLoadedPlaylist(owner, item, result);
    }

    @Override
    public final void onLoadError(final String message, final int type) {
        // Only types -3 and -1 record the message. Other error types are ignored.
        if((type == -3) || (type == -1)) {
            owner.lastErrorMessage = message;
        }
    }
}
