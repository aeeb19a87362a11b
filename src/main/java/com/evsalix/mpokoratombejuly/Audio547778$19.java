package com.evsalix.mpokoratombejuly;

import android.widget.Toast;

final class Audio547778$19 implements Runnable {

    final Audio547778 owner;

    Audio547778$19(Audio547778 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
                .show();
    }

}
