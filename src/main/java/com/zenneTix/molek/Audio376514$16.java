package com.zenneTix.molek;

final class Audio376514$16 implements HtmlLoadTask.OnPlaylistListener {
	final Audio376514 owner;
final AudioItem item;

	Audio376514$16(Audio376514 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String page, int status)
	{
		// Only error codes -3 and -1 record the page; every other code is ignored.
		if (status != -3)
		{
			if (status != -1)
				return;
		}
		owner.lastBadHtml = page;
	}
}
