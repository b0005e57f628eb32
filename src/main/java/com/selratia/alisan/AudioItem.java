/*
 * One track's data as six strings and a TrackType. It converts to JSON through toJson and
 * fromJson, and to a Parcel through writeToParcel and CREATOR. Both forms store trackType by its
 * enum name, so renaming a constant makes items saved earlier fail to load. Whether two items are
 * the same track is decided by isSameAs on uri and title, not by equals.
 */
package com.selratia.alisan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset file (uri relative to the playlist's folder), a remote file or
 * a live stream (uri is its URL). Items never change once made.
 */
public class AudioItem implements Parcelable
{
  /**
   * The kind of a track. The track-type arrays name these constants; a PODCAST entry is a feed
   * whose items the playlist expander turns into REMOTE_FILE tracks.
   */
  public enum TrackType
  {
    ASSET,
    REMOTE_FILE,
    LIVE_STREAM,
    PODCAST;

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }
  }

  /**
   * Its uri and title are empty strings, so isSameAs matches it only to itself or to an item whose
   * uri and title are both empty.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

  public final String uri;
  public final String title;
  public final String description;
  public final TrackType trackType;
  public final String artist;
  public final String album;
  public final String year;

  AudioItem(String uri, String title, String description, TrackType trackType, String artist,
      String album, String year)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /**
   * The item that stands for "no track": no real item isSameAs it.
   */
  public static AudioItem empty()
  {
    return EMPTY;
  }

  /**
   * True when both are null or both name the same track.
   */
  public static boolean areSame(AudioItem a, AudioItem b)
  {
    // Two nulls count as the same; a null against a non-null never does, in either order, since
    // isSameAs rejects null.
    return a == null ? b == null : a.isSameAs(b);
  }

  /**
   * The same track: the same object, or an item with the same uri and title, such as the copy in
   * a reloaded playlist.
   */
  public boolean isSameAs(AudioItem other)
  {
    // TextUtils.equals treats two nulls as equal, so two items with the same uri and null titles
    // match; description, type and tags are ignored.
    return other == this || (other != null && TextUtils.equals(uri, other.uri)
        && TextUtils.equals(title, other.title));
  }

  public boolean isAsset()
  {
    return trackType == TrackType.ASSET;
  }

  /**
   * A track at a URL (a remote file or a live stream), whose URL may be shown or shared.
   */
  public boolean isRemote()
  {
    // Every non-ASSET type counts as remote, PODCAST included.
    return !isAsset();
  }

  /**
   * A remote file, which the cache can download.
   */
  public boolean isCacheable()
  {
    return trackType == TrackType.REMOTE_FILE;
  }

  JSONObject toJson() throws JSONException
  {
    final JSONObject json = new JSONObject();
    json.put("uri", uri);
    json.put("title", title);
    json.put("description", description);
    json.put("trackType", trackType.name());
    json.put("artist", artist);
    json.put("album", album);
    json.put("year", year);
    return json;
  }

  static AudioItem fromJson(JSONObject json) throws JSONException
  {
    // Only uri and trackType are required; a missing title, description, artist, album or year
    // becomes null instead of failing. toJson drops null values, so those round-trip as null.
    return new AudioItem(json.getString("uri"), json.optString("title", null),
        json.optString("description", null), TrackType.valueOf(json.getString("trackType")),
        json.optString("artist", null), json.optString("album", null),
        json.optString("year", null));
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(uri);
    // The order must match the reads in createFromParcel exactly; writeString accepts null, so
    // null fields survive.
    out.writeString(title);
    out.writeString(description);
    out.writeString(trackType.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // Java evaluates arguments left to right, so the reads run in write order; an unknown type
      // name throws from valueOf.
      return new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
