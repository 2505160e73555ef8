package com.zenneTix.molek;

final class Audio376514$16 implements com.zenneTix.molek.HtmlLoadTask.OnPlaylistListener {
	final Audio376514 owner;
final AudioItem item;

	Audio376514$16(Audio376514 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo r)
	{
		owner.showTrackInfo(item, r);
	}

	@Override
	public final void onStatus(String filename, int error)
	{
		// Only error codes -3 and -1 record the file; every other code is ignored.
		if (error != -3)
		{
			if (error != -1)
				return;
		}
		owner.lastBadHtml = filename;
	}
}
