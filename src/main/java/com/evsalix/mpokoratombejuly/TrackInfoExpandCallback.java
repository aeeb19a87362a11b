/*
 * Runs when an item's expansion finishes. It clears the owner's pending request, copies the item
 * and the result into the owner's trackInfo fields, and replaces dialog 3 with dialog 2.
 */
package com.evsalix.mpokoratombejuly;

final class TrackInfoExpandCallback implements ExpandCallback {

    final Audio547778 owner;
    final AudioItem item;

    TrackInfoExpandCallback(Audio547778 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onExpanded(ExpandResult result) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        owner.removeDialog(3);
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the item, with name, url and extra left blank so values from
        // an earlier item are not shown.
        if (result != null) {
            // The result's name, url and extra go into the artist, album and shoutcast fields
            // unchanged.
            owner.trackInfoArtist = result.name;
            owner.trackInfoAlbum = result.url;
            owner.trackInfoShoutcast = result.extra;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoShoutcast = "";
        }
        // Year is cleared on every call, since nothing here supplies it.
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.description;
        // Scroll is reset to 0 for each new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        // Shown only after every field above has been set.
        owner.showDialog(2);
    }

}
