/*
 * An immutable value for the seven fields of one status line. The numbers are final package
 * fields, and the title is read through its getter.
 */
package com.selratia.alisan;

/**
 * The status of a live stream, read from its SHOUTcast status page (/7.html): listeners, whether
 * the stream is up, its bitrate and the song it is playing.
 */
final class LoadResult
{
  /**
   * The shared value for a missing status: all numbers zero and an empty title. It is created once
   * so that identity comparison holds.
   */
  private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /** 0 when the stream is down, else up. */
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  /**
   * Private behind a getter; MetadataFetchTask passes a trimmed, non-null string.
   */
  private final String songTitle;

  LoadResult(final int currentListeners, final int status, final int peakListeners,
      final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /** The one "no status" value; screens compare against it by identity. */
  static LoadResult empty()
  {
    return EMPTY;
  }

  /** Never null; empty when the stream names no song. */
  String getSongTitle()
  {
    return songTitle;
  }
}
