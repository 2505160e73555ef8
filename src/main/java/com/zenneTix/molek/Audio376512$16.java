/*
 * Listener that Audio376512 gives to an HtmlLoadTask for one AudioItem: a result is shown as that
 * item's track info, and a status of -3 or -1 keeps the page in lastBadHtml.
 */
package com.zenneTix.molek;

final class Audio376512$16 implements HtmlLoadTask.OnPlaylistListener {
    final /* synthetic */ Audio376512 outer;
    final /* synthetic */ AudioItem item;

    Audio376512$16(Audio376512 audio376512, AudioItem audioItem) {
        this.outer = audio376512;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onStatus(String page, int status) {
        if (status == -3 || status == -1) {
            this.outer.lastBadHtml = page;
        }
    }
}
