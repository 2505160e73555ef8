/*
 * Runnable that dismisses dialog 3, clears the pending load, then shows dialog 2 for one item
 * using only its title and description, with artist, album, year and Shoutcast fields blank.
 */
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
		owner.currentLoadTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
