/*
 * Runnable that ends a failed track-info fetch for Audio573135 by removing dialog 3 and showing
 * unable_to_get_track_info as a long toast.
 */
package com.selratia.alisan;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio573135InfoErrorRunnable implements Runnable
{
    final Audio573135 owner;
    
    Audio573135InfoErrorRunnable(Audio573135 activity) 
    {
        owner = activity;
    }
    
    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
