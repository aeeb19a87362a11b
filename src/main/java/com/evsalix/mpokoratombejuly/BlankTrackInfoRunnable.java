/*
 * Shows the track-info dialog for an item with no looked-up details: it closes dialog 3, clears
 * the owner's pending lookup, takes title and description from the item, blanks the other fields
 * and opens dialog 2.
 */
package com.evsalix.mpokoratombejuly;

final class BlankTrackInfoRunnable implements Runnable {

    final Audio547778 owner;
    final AudioItem item;

    BlankTrackInfoRunnable(Audio547778 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Same steps as the expand callback given a null result, except the task reference is cleared
     * before the fields are filled rather than near the end.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.gettingTrackItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.description;
        // Starts the dialog scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
