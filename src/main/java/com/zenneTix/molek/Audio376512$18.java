/*
 * Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast text left blank.
 */
package com.zenneTix.molek;

final class Audio376512$18 implements Runnable {
    final /* synthetic */ Audio376512 outer;
    final /* synthetic */ AudioItem item;

    Audio376512$18(Audio376512 audio376512, AudioItem audioItem) {
        this.outer = audio376512;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and the running task is cleared first, so the track-info
        // dialog takes its place.
        this.outer.removeDialog(Audio376512.DIALOG_GETTING_TRACK_INFO);
        this.outer.currentTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog, as in the other track-info path.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio376512.DIALOG_TRACK_INFO);
    }
}
