package com.evsalix.mpokoratombejuly;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio547778 owner;

    TrackInfoFailedRunnable(Audio547778 activity) {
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
