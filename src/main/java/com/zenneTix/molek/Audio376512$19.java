/*
 * Runnable that closes the getting-track-info dialog and shows the unable_to_get_track_info string
 * as a long toast, leaving currentTask and pendingItem unchanged.
 */
package com.zenneTix.molek;

import android.widget.Toast;

final class Audio376512$19 implements Runnable {
    final /* synthetic */ Audio376512 outer;

    Audio376512$19(Audio376512 audio376512) {
        this.outer = audio376512;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio376512.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
