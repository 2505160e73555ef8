package com.zenneTix.molek;

final class Audio376509$16 implements HtmlLoadTask.OnPlaylistListener {
	final Audio376509 activity;
	final AudioItem item;

	Audio376509$16(Audio376509 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onStatus(String page, int status) {
		// The page is kept only for these two status codes, and it overwrites any
		// earlier value of lastBadHtml.
		if (status != -3 && status != -1) {
			return;
		}
		activity.lastBadHtml = page;
	}
}
