/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zenneTix.molek;

import android.widget.Toast;

final class Audio376514$19 implements Runnable { 
	final Audio376514 owner;

	Audio376514$19(Audio376514 audio) {
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
