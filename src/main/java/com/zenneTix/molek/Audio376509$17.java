/*
 * Receives the looked-up details for one AudioItem, dismisses the progress dialog, fills the
 * activity's track-info fields from the item and the details, then opens the track-info dialog.
 */
package com.zenneTix.molek;

final class Audio376509$17 implements OnTrackInfoListener {
	final Audio376509 activity;
	final AudioItem item;

	Audio376509$17(Audio376509 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio376509.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		// After the above operations have been carried out, we can show the track information
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(Audio376509.DIALOG_TRACK_INFO);
	}
}
