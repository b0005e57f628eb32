/*
 * A Runnable that reports a failed track-info request on an Audio573128. run acts only through the
 * activity it was built with and leaves that activity's track info fields as they were.
 */
package com.selratia.alisan;

import android.widget.Toast;

// Closes the waiting dialog and tells the user that no track info could be had.
final class Audio573128InfoErrorRunnable implements Runnable {
	final Audio573128 activity;

	Audio573128InfoErrorRunnable(Audio573128 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before the toast, so the dialog does not stay open after the failure.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
