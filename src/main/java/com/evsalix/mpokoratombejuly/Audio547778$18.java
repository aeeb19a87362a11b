package com.evsalix.mpokoratombejuly;

final class Audio547778$18 implements Runnable {

    final Audio547778 owner;
    final AudioItem item;

    Audio547778$18(Audio547778 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Same steps as the expand callback given a null result, except the player is reset before the
     * fields are filled rather than near the end.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPending();
        owner.resetPlayer();
        owner.itemTitle = item.title;
        owner.resultName = "";
        owner.resultUrl = "";
        owner.resultExtra = "";
        owner.pendingText = "";
        owner.itemUrl = item.url;
        owner.refreshDisplay();
        owner.ready = true;
        owner.showDialog(2);
    }

}
