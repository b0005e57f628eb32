/*
 * Carries a track's artist, album and year as fixed strings, set once by the constructor and never
 * changed.
 */
package com.selratia.alisan;

/** The tags of a track's file; a tag the file lacks is an empty string. */
final class TrackInfo
{
  final String artist;
  final String album;
  final String year;

  TrackInfo(final String artist, final String album, final String year)
  {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}
