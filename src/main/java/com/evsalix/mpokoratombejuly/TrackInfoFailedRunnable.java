/*
 * Handles a failed track info lookup: it removes dialog 3 from the owner and shows a long toast
 * with unable_to_get_track_info.
 */
package com.evsalix.mpokoratombejuly;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio547778 owner;

    TrackInfoFailedRunnable(Audio547778 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // It touches dialogs and shows a toast, so it must run on the owner's main thread.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
