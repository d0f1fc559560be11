package com.ixtato.naywamitegovuanguosept;

final class Audio578260$17 implements TrackInfoListener {
    final Audio578260 owner;

    final AudioItem item;

    Audio578260$17(final Audio578260 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo result) {
        // Dialog 3 is removed before the details are rebuilt and dialog 2 is shown.
        owner.removeDialog(3);
        Audio578260.clearTrackDetails(owner);
        owner.detailTitle = item.title;
        if(null != result) {
            owner.detailArtist = result.artist;
            owner.detailAlbum = result.album;
            owner.detailGenre = result.genre;
        }
        else {
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailGenre = "";
        }
        owner.detailComment = "";
        owner.detailDescription = item.description;
        Audio578260.refreshItemDetails(owner);
        // Set before refreshDisplay so the display sees the details as ready. Dialog 2 opens only
        // after every field is filled.
        owner.detailsReady = true;
        Audio578260.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
