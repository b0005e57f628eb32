/*
 * Pairs one Audio573135 with one AudioItem for a metadata fetch. onResult passes the loaded result
 * with that item to showTrackInfo. onError keeps nothing but the failed url in the owner's
 * lastBadUrl, and only for the unreadable and unreachable codes.
 */
package com.selratia.alisan;

/**
 * Forwards a track-info loading result for one item to its owner.
 */
final class Audio573135MetadataListener implements MetadataFetchTask.ResultListener
{
    final Audio573135 owner;
    final AudioItem item;
    
    Audio573135MetadataListener(Audio573135 activity, AudioItem audioItem) 
    {
        owner = activity;
        item = audioItem;
    }
    
    @Override
    public final void onResult(LoadResult result) 
    {
        owner.showTrackInfo(item, result);
        return;
    }
    
    @Override
    public final void onError(String url, int errorCode) 
    {
        // Only error codes -3 and -1 keep the URL. All other codes drop it.
        if (errorCode == MetadataFetchTask.ERROR_UNREADABLE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE) {
            owner.lastBadUrl = url;
        }
        
        return;
    }
}
