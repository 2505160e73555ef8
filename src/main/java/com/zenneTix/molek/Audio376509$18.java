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
		activity.removeDialog(3);
		Audio376509.access$5300(activity);
		// Unlike the track-info listener, this calls access$5500 before filling the fields and
		// setting showingTrackInfo.
		Audio376509.access$5500(activity);

		// Only the item's title and description are shown. All other fields are blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		Audio376509.access$5100(activity);

		// After the above operations have been carried out, we can show the track information
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
