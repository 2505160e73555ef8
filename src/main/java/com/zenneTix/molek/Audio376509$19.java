/*
 * Dismisses the track-info progress dialog and shows a long toast saying the track information
 * could not be obtained.
 */
package com.zenneTix.molek;

import android.widget.Toast;

final class Audio376509$19 implements Runnable {
	final Audio376509 activity;

	Audio376509$19(Audio376509 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio376509.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
