/*
 * Passes a Shoutcast lookup's outcome back to the Audio547778 that asked for it. A result goes to
 * showTrackInfo with the item it belongs to, and an error message is kept in lastBadHtml.
 */
package com.evsalix.mpokoratombejuly;

final class ShoutcastInfoListener implements ShoutcastInfoTask.Listener {

    final Audio547778 owner;
    final AudioItem item;

    ShoutcastInfoListener(Audio547778 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only error codes -3 and -1 keep their message
        if (code != -3 && code != -1) {
            // Any other code is ignored: lastBadHtml keeps its previous value and nothing is
            // shown.
            return;
        }
        // ShoutcastInfoTask passes the stream's uri as this message. onResult with the empty
        // result follows.
        owner.lastBadHtml = message;
    }
}
