/*
 * The result side of a MetadataFetchTask for one AudioItem on an Audio573130. A result goes to the
 * activity's showTrackInfo together with the item. An error shows nothing and can only record the
 * failing url in the activity's lastBadUrl field.
 */
package com.selratia.alisan;

/**
 * Listener that shows metadata for the captured item on the owning Audio573130.
 */
final class Audio573130MetadataListener
	implements MetadataFetchTask.ResultListener
{
  final Audio573130 owner;
  final AudioItem item;

  Audio573130MetadataListener(Audio573130 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Keeps the url only for ERROR_UNREADABLE and ERROR_UNREACHABLE; other failures are ignored.
    if ((errorCode == MetadataFetchTask.ERROR_UNREADABLE)
        || (errorCode == MetadataFetchTask.ERROR_UNREACHABLE))
      this.owner.lastBadUrl = url;
  }
}
