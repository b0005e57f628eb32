package com.selratia.alisan;

/** Receives, on the main thread, the tags an AssetMetadataTask or a CacheFetchTask read. */
interface TrackInfoListener
{
  /** info is null when the file could not be read. */
  void onTrackInfo(TrackInfo info);
}
