package com.zenneTix.molek;

final class Audio376509$16 implements HtmlLoadTask.OnPlaylistListener {
	final Audio376509 activity;
	final AudioItem item;

	Audio376509$16(Audio376509 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo rawTrackInfo) {
		activity.showTrackInfo(item, rawTrackInfo);
	}

	@Override
	public final void onStatus(String playlistString, int status) {
		// The playlist string is kept only for these two status codes, and it overwrites any
		// earlier value of lastBadHtml.
		if (status != -3 && status != -1) {
			return;
		}
		activity.lastBadHtml = playlistString;
	}
}
