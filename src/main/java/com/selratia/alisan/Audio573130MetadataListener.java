package com.selratia.alisan;

/**
 * Listener that shows metadata for the captured item on the owning Audio573130.
 */
final class Audio573130MetadataListener
	implements MetadataFetchTask.ResultListener
{
  final Audio573130 this$0;
  final AudioItem val$curItem;

  Audio573130MetadataListener(Audio573130 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$curItem = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    this.this$0.showTrackInfo(this.val$curItem, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Keeps the url only for ERROR_UNREADABLE and ERROR_UNREACHABLE; other failures are ignored.
    if ((errorCode == MetadataFetchTask.ERROR_UNREADABLE)
        || (errorCode == MetadataFetchTask.ERROR_UNREACHABLE))
      this.this$0.lastBadHtml = url;
  }
}
