/*
 * A Runnable that reports a failed track-info request on an Audio573129: run closes that
 * activity's dialog 3 and shows a long unable-to-get-track-info toast.
 */
package com.selratia.alisan;

import android.widget.Toast;

final class Audio573129InfoErrorRunnable implements Runnable {
	final Audio573129 outer;
	
	Audio573129InfoErrorRunnable(Audio573129 outer) {
		this.outer = outer;
	}
	
    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // Dialog 3 is removed before the message shows.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
