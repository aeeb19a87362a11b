package com.evsalix.mpokoratombejuly;

final class Audio547778$17 implements ExpandCallback {

    final Audio547778 owner;
    final AudioItem item;

    Audio547778$17(Audio547778 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onExpanded(ExpandResult result) {
        owner.removeDialog(3);
        owner.clearPending();
        owner.itemTitle = item.title;
        // A null result still shows the item, with name, url and extra left blank so values from
        // an earlier item are not shown.
        if (result != null) {
            owner.resultName = result.name;
            owner.resultUrl = result.url;
            owner.resultExtra = result.extra;
        } else {
            owner.resultName = "";
            owner.resultUrl = "";
            owner.resultExtra = "";
        }
        owner.pendingText = "";
        owner.itemUrl = item.url;
        owner.refreshDisplay();
        owner.ready = true;
        owner.resetPlayer();
        owner.showDialog(2);
    }

}
