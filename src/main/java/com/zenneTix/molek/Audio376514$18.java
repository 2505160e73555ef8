package com.zenneTix.molek;

final class Audio376514$18 implements Runnable { 
	final Audio376514 owner;
final AudioItem item;

	Audio376514$18(Audio376514 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio376514.access$5300(owner);
		Audio376514.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// The fields are filled from the item alone, with every looked-up value blank, before
		// dialog 2 is shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio376514.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
