/*
 * Track-info callback for one AudioItem: it closes the progress dialog, clears the running task
 * and the pending item, fills the activity's track-info fields from the item and the result, and
 * opens the track-info dialog.
 */
package com.zenneTix.molek;

final class Audio376512$17 implements OnTrackInfoListener {
    final /* synthetic */ Audio376512 outer;
    final /* synthetic */ AudioItem item;

    Audio376512$17(Audio376512 audio376512, AudioItem audioItem) {
        this.outer = audio376512;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(Audio376512.DIALOG_GETTING_TRACK_INFO);
        this.outer.currentTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the
        // shoutcast text is blanked in either case and the scroll position is reset to the top.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog.
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(Audio376512.DIALOG_TRACK_INFO);
    }
}
