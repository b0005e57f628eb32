package com.selratia.alisan;

import android.widget.Toast;

final class Audio573129InfoErrorRunnable implements Runnable {
	final Audio573129 outer;
	
	Audio573129InfoErrorRunnable(Audio573129 outer) {
		this.outer = outer;
	}
	
    @Override
    public final void run() {
        Audio573129 Audio573129 = this.outer;
        Audio573129.removeDialog(3);

        // 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
