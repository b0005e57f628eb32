/*
 * Runnable that removes dialog 3 from its Audio573127 owner and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.selratia.alisan;

import android.widget.Toast;

final class  Audio573127InfoErrorRunnable implements Runnable {
	final Audio573127 owner;

	Audio573127InfoErrorRunnable(Audio573127 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
