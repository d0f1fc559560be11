package com.ixtato.naywamitegovuanguosept;

final class Audio578260$18 implements Runnable {
    final Audio578260 owner;

    final AudioItem item;

    Audio578260$18(final Audio578260 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio578260.clearTrackDetails(owner);
        // The display refreshes before the fields are filled and before detailsReady is set.
        Audio578260.refreshDisplay(owner);
        owner.detailTitle = item.title;
        // No track info here, so these fields are empty strings.
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailGenre = "";
        owner.detailComment = "";
        owner.detailDescription = item.description;
        Audio578260.refreshItemDetails(owner);
        owner.detailsReady = true;
        owner.showDialog(2);
    }
}
