/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, on behalf of
 * its owner.
 */
package com.selratia.alisan;

import android.widget.Toast;

final class Audio573133InfoErrorRunnable implements Runnable {
	final Audio573133 owner;
	
	Audio573133InfoErrorRunnable(final Audio573133 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
