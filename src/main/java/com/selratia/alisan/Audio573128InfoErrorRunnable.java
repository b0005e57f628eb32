package com.selratia.alisan;

import android.widget.Toast;

// Closes the waiting dialog and tells the user that no track info could be had.
final class Audio573128InfoErrorRunnable implements Runnable {
	final Audio573128 this$0;

	Audio573128InfoErrorRunnable(Audio573128 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before the toast, so the dialog does not stay open after the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
