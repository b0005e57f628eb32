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
  public final void onError(String html, int errorCode)
  {
    // Keeps the HTML only for codes -3 and -1; other failures are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }
}
