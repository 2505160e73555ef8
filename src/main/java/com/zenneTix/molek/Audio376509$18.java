package com.zenneTix.molek;

final class Audio376509$18 implements Runnable {
	final Audio376509 activity;
	final AudioItem item;

	Audio376509$18(Audio376509 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio376509.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTask = null;
		// Unlike the track-info listener, this clears pendingItem before filling the fields and
		// setting showingTrackInfo.
		activity.pendingItem = null;

		// Only the item's title and description are shown. All other fields are blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;

		// After the above operations have been carried out, we can show the track information
		activity.showingTrackInfo = true;
		activity.showDialog(Audio376509.DIALOG_TRACK_INFO);
	}
}
