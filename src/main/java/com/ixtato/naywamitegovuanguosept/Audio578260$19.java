package com.ixtato.naywamitegovuanguosept;

import android.widget.Toast;

final class Audio578260$19 implements Runnable {
    final Audio578260 owner;

    Audio578260$19(final Audio578260 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed. The detail fields are left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
