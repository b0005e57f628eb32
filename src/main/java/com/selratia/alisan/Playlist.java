/*
 * Holds one screen's tracks in a fixed list, together with a current index and the repeat and
 * shuffle modes that decide how next and previous move through them. Shuffling never reorders the
 * items; it keeps a separate permutation of indexes, the playing order, which move walks instead.
 * PlaylistExpander builds a playlist from parallel string arrays and fetches RSS feeds for PODCAST
 * entries. PlaylistStore writes a playlist to a private JSON file through toJson and reads it back
 * through fromJson. A load must call open before read, because read parses the JSON that open
 * kept.
 */
package com.selratia.alisan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with its current track and its repeat and shuffle modes. Screens and
 * managers make playlists with a PlaylistExpander and keep them in files with a PlaylistStore.
 */
public class Playlist
{
  public enum RepeatMode
  {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  public enum ShuffleMode
  {
    SEQUENTIAL,
    SHUFFLE
  }

  /**
   * Why the list moves on: a user asked for it, or the track playing came to its end (then
   * repeating one track stays on it).
   */
  public enum AdvanceReason
  {
    MANUAL,
    AUTOMATIC
  }

  /**
   * How the playlist is kept up to date: the screens rebuild it through its manager.
   */
  public enum PlaylistUpdateMode
  {
    AUTOMATIC
  }

  /**
   * One generator, shared by all playlists, for drawing shuffle orders.
   */
  private static final Random RANDOM = new Random();

  /** Names the playlist across reloads and rebuilds: the path of the expander that made it. */
  public final String id;
  public final String name;
  /** The asset folder of the asset tracks, opened as folder + "/" + uri. */
  public final String folder;
  /** The screen that shows this playlist. */
  public final String ownerClassName;
  /**
   * Public and mutable; move reads both modes on every step, so a change takes effect at the next
   * next or previous.
   */
  public ShuffleMode shuffleMode;
  public RepeatMode repeatMode;
  /** The service's player state, as last copied onto this playlist by a screen. */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

  /**
   * No method here adds or removes items, so an index stays valid for the playlist's whole life.
   */
  private final List<AudioItem> items;
  /**
   * setCurrentIndex does no range check, so any value can be stored here; getCurrentItem and
   * isCurrentIndex then treat an out-of-range value as no current track.
   */
  private int currentIndex = -1;
  /** The playing order while shuffling: item indexes; null until shuffled. */
  private int[] shuffleOrder;

  /**
   * Private: playlists come only from PlaylistExpander.build and fromJson.
   */
  private Playlist(String id, String name, String folder, String ownerClassName,
      ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items)
  {
    this.id = id;
    this.name = name;
    this.folder = folder;
    this.ownerClassName = ownerClassName;
    // Null modes, as an expander whose modes were never set passes them, fall back to SEQUENTIAL
    // and OFF.
    this.shuffleMode = shuffleMode == null ? ShuffleMode.SEQUENTIAL : shuffleMode;
    this.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
    this.items = items;
  }

  /**
   * True when the track-type array holds a feed: such a playlist is built by its manager, which
   * fetches the feed; the others are built at once from the arrays.
   */
  public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
  {
    final Resources resources = context.getResources();
    final String[] types = resources.getStringArray(trackTypesResId);
    // Only entries present in both arrays count; for example, 5 types and 3 files checks types 0
    // to 2 only.
    final int count = Math.min(types.length, resources.getStringArray(trackFilesResId).length);
    for (int i = 0; i < count; i++)
    {
      // Compares by enum name, the same string form that build passes to TrackType.valueOf.
      if (AudioItem.TrackType.PODCAST.name().equals(types[i]))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Called before a screen compares its playlist with the service's; there is nothing to get
   * ready.
   */
  public static void prepare()
  {
  }

  public int size()
  {
    return items.size();
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  /**
   * The item at index, or null for an index out of range.
   */
  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /**
   * The index of the current track; -1 when there is none.
   */
  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index)
  {
    // The range check means -1 is never reported as current, even while currentIndex is -1.
    return isValidIndex(index) && index == currentIndex;
  }

  public AudioItem getCurrentItem()
  {
    // Null while no track is current or while the stored index is out of range.
    return getItem(currentIndex);
  }

  /**
   * The index of this very item object, or -1.
   */
  public int indexOf(AudioItem item)
  {
    // Compares references, so an equal item from a reloaded copy gives -1; indexOfUri finds that
    // one.
    for (int i = 0; i < items.size(); i++)
    {
      if (items.get(i) == item)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * The index of the first track with this uri, or -1.
   */
  public int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      // TextUtils.equals also treats two nulls as equal, so a null uri finds the first item that
      // has no uri.
      if (TextUtils.equals(items.get(i).uri, uri))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * The uri of the track at index (its cache key), or null.
   */
  public String getTrackKey(int index)
  {
    final AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  /**
   * The same logical playlist: the same id, as a reloaded or rebuilt copy has.
   */
  public boolean isSamePlaylist(Playlist other)
  {
    // False whenever this id is null, even when other is this same object.
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * The same playlist object.
   */
  public boolean matches(Object other)
  {
    return this == other;
  }

  /**
   * True when other plays the same tracks in the same shuffle order, as the same object does.
   */
  public boolean hasSameOrder(Playlist other)
  {
    if (other == this)
    {
      return true;
    }
    // Arrays.equals treats two null orders as equal, so two copies that were never shuffled
    // compare by their uris alone.
    if (other == null || other.size() != size() || !Arrays.equals(shuffleOrder, other.shuffleOrder))
    {
      return false;
    }
    // Compares uris position by position; titles and descriptions are not checked.
    for (int i = 0; i < items.size(); i++)
    {
      if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Draws a new playing order for shuffle mode; the items keep their indexes.
   */
  public void shuffle()
  {
    final int[] order = new int[items.size()];
    for (int i = 0; i < order.length; i++)
    {
      // Inside-out shuffle: index i goes to a random slot j in 0..i, and the value that was there
      // moves to slot i. Tracing 3 items with j = 0, 0, 1 gives [0], then [1,0], then [1,2,0], a
      // permutation of 0..size-1.
      final int j = RANDOM.nextInt(i + 1);
      // When j == i, this copies slot i onto itself before i is written there.
      order[i] = order[j];
      order[j] = i;
    }
    // Replaces any earlier order; currentIndex is unchanged, so the current track keeps playing
    // from wherever it landed in the new order.
    shuffleOrder = order;
  }

  /**
   * Moves to the next track in playing order. At the end, repeat OFF stays and returns false; the
   * other modes wrap to the first. At the end of a track (AUTOMATIC), repeating one track stays
   * on it.
   */
  public boolean next(AdvanceReason reason)
  {
    // Only an AUTOMATIC advance with a valid current index repeats. A MANUAL next under ONE_TRACK
    // still moves on, and with no current track the call falls through to move, which starts at
    // the first position.
    if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex))
    {
      return true;
    }
    return move(1);
  }

  /**
   * Moves to the previous track in playing order; at the start, as next does at the end.
   */
  public boolean previous()
  {
    return move(-1);
  }

  private boolean move(int step)
  {
    // An empty list has no position to move to, so this returns false in every repeat mode.
    if (items.isEmpty())
    {
      return false;
    }
    final int[] order = playingOrder();
    int position = -1;
    // Scans without breaking, so if the index appears more than once, as a loaded order could hold
    // it, the last position wins.
    for (int i = 0; i < order.length; i++)
    {
      if (order[i] == currentIndex)
      {
        position = i;
      }
    }
    // With no current track, or one missing from the order, both directions start at the first
    // position in playing order; previous also lands there.
    if (position == -1)
    {
      position = 0;
    }
    else
    {
      position += step;
      // For example, with 4 tracks, position 3 moving +1 gives 4, which wraps to (4+4)%4 = 0;
      // position 0 moving -1 gives -1, which wraps to (-1+4)%4 = 3.
      if (position < 0 || position >= order.length)
      {
        if (repeatMode == RepeatMode.OFF)
        {
          // Returns with currentIndex unchanged, so the last track stays current.
          return false;
        }
        position = (position + order.length) % order.length;
      }
    }
    currentIndex = order[position];
    return true;
  }

  private int[] playingOrder()
  {
    if (shuffleMode == ShuffleMode.SHUFFLE)
    {
      // Draws an order on first use and whenever the stored one has a different length, for
      // example one loaded from a file.
      if (shuffleOrder == null || shuffleOrder.length != items.size())
      {
        shuffle();
      }
      return shuffleOrder;
    }
    // Sequential mode builds the identity order afresh on each call and leaves any kept
    // shuffleOrder alone, so turning shuffle back on reuses it.
    final int[] order = new int[items.size()];
    for (int i = 0; i < order.length; i++)
    {
      order[i] = i;
    }
    return order;
  }

  /**
   * Package-private: only PlaylistStore.save calls it, passing the save time. Every key that
   * fromJson requires must be written here.
   */
  JSONObject toJson(long timestamp) throws JSONException
  {
    final JSONObject json = new JSONObject();
    json.put("timestamp", timestamp);
    json.put("id", id);
    json.put("name", name);
    json.put("folder", folder);
    json.put("ownerClassName", ownerClassName);
    // Modes are stored by name and read back with valueOf, so renaming a constant makes older
    // files fail to load.
    json.put("shuffleMode", shuffleMode.name());
    json.put("repeatMode", repeatMode.name());
    json.put("currentIndex", currentIndex);
    // The key is omitted while the order is null; fromJson then leaves it null, and the first
    // shuffled move draws a new one.
    if (shuffleOrder != null)
    {
      final JSONArray order = new JSONArray();
      for (final int index : shuffleOrder)
      {
        order.put(index);
      }
      json.put("shuffleOrder", order);
    }
    final JSONArray tracks = new JSONArray();
    for (final AudioItem item : items)
    {
      tracks.put(item.toJson());
    }
    json.put("items", tracks);
    return json;
  }

  /**
   * Throws JSONException when items, shuffleMode, repeatMode or currentIndex is missing. A null
   * id, name, folder or owner is not written by put, so optString gives null back for it.
   */
  static Playlist fromJson(JSONObject json) throws JSONException
  {
    final JSONArray tracks = json.getJSONArray("items");
    final List<AudioItem> items = new ArrayList<AudioItem>();
    for (int i = 0; i < tracks.length(); i++)
    {
      items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
    }
    final Playlist playlist = new Playlist(json.optString("id", null),
        json.optString("name", null), json.optString("folder", null),
        json.optString("ownerClassName", null), ShuffleMode.valueOf(json.getString("shuffleMode")),
        RepeatMode.valueOf(json.getString("repeatMode")), items);
    // Not checked against the item count; an out-of-range value just leaves no current item.
    playlist.currentIndex = json.getInt("currentIndex");
    final JSONArray order = json.optJSONArray("shuffleOrder");
    if (order != null)
    {
      playlist.shuffleOrder = new int[order.length()];
      for (int i = 0; i < order.length(); i++)
      {
        playlist.shuffleOrder[i] = order.getInt(i);
      }
    }
    return playlist;
  }

  /**
   * Builds a playlist from four parallel arrays (files, titles, descriptions, track types). A
   * PODCAST entry is a feed URL: build() fetches it and each of its enclosures becomes a
   * REMOTE_FILE track. Screens make one from a Context and set path, modes and owner; managers
   * make one from the id and name of the playlist they rebuild.
   */
  public static class PlaylistExpander
  {
    /**
     * Used for both the connect timeout and the read timeout of each feed request: 15 seconds to
     * connect, and 15 seconds for each read that stalls.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** The asset folder, which also becomes the id when no id is given. */
    public String path;
    public PlaylistUpdateMode source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public String ownerClassName;

    private final String id;
    private final String name;
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] trackTypes = new String[0];
    /**
     * Volatile, so isRunning and isPending on another thread see the progress of the building
     * thread.
     */
    private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;
    /**
     * Set by cancel from any thread; build checks it between entries and fetchFeed checks it
     * between XML events.
     */
    private volatile boolean cancelled;

    public PlaylistExpander(Context context)
    {
      // Leaves id and name null, so build uses path as the playlist id and the name stays null.
      this(null, null);
    }

    public PlaylistExpander(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    /**
     * Takes the tracks from the four string-array resources.
     */
    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int trackTypesResId)
    {
      final Resources resources = context.getResources();
      return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
          resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes)
    {
      // Keeps the caller's arrays as given; build reads them later, possibly on another thread.
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    /**
     * The playlist, with each feed replaced by its items; null when a feed cannot be fetched or
     * read, or when cancelled.
     */
    public Playlist build()
    {
      state = PlaylistStore.LoaderState.RUNNING;
      final List<AudioItem> items = new ArrayList<AudioItem>();
      try
      {
        // Indexes the other three arrays by the files index, so each of them must be at least as
        // long as files. An unknown type name makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < files.length && !cancelled; i++)
        {
          final AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
          if (type == AudioItem.TrackType.PODCAST)
          {
            // A feed entry's title is not used; its description becomes the fallback for items
            // that have none.
            fetchFeed(files[i], descriptions[i], items);
          }
          else
          {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
          }
        }
      }
      catch (IOException | XmlPullParserException e)
      {
        // A single feed that cannot be fetched or parsed fails the whole build: the tracks
        // gathered so far are dropped.
        e.printStackTrace();
        state = PlaylistStore.LoaderState.FAILED;
        return null;
      }
      // DONE is set even after a cancel; callers tell the two apart with isCancelled, since build
      // then returns null.
      state = PlaylistStore.LoaderState.DONE;
      // Without an id, path becomes the id, so a screen's expander gives id == folder == path.
      return cancelled ? null : new Playlist(id != null ? id : path, name, path, ownerClassName,
          shuffleMode, repeatMode, items);
    }

    /**
     * Adds an item for each enclosure of the RSS feed at url; items without a description of
     * their own take the feed entry's.
     */
    private void fetchFeed(String url, String description, List<AudioItem> into)
        throws IOException, XmlPullParserException
    {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      try (InputStream in = connection.getInputStream())
      {
        final XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the charset from the XML declaration.
        parser.setInput(in, null);
        String itemTitle = null;
        String itemDescription = null;
        String enclosure = null;
        boolean inItem = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
            event = parser.next())
        {
          // getName is null for text and other non-tag events; the string literals are compared
          // from the left, so the null never throws.
          final String tag = parser.getName();
          if (event == XmlPullParser.START_TAG && "item".equals(tag))
          {
            inItem = true;
            // Clearing all three fields keeps values from the previous item out of this one.
            itemTitle = itemDescription = enclosure = null;
          }
          else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag))
          {
            // Reached only inside an item, so the channel's own title and description are ignored.
            itemTitle = parser.nextText();
          }
          else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag))
          {
            itemDescription = parser.nextText();
          }
          else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag))
          {
            // Only the url attribute is kept; an item with several enclosures keeps the last one.
            enclosure = parser.getAttributeValue(null, "url");
          }
          else if (event == XmlPullParser.END_TAG && "item".equals(tag))
          {
            inItem = false;
            // Items without an enclosure are dropped; an item with only a title and a description
            // adds nothing.
            if (enclosure != null)
            {
              into.add(new AudioItem(enclosure, itemTitle,
                  itemDescription != null ? itemDescription : description,
                  AudioItem.TrackType.REMOTE_FILE, null, null, null));
            }
          }
        }
      }
      finally
      {
        // Runs after the stream is closed, also when parsing throws or the loop stops on a cancel.
        connection.disconnect();
      }
    }

    public void cancel()
    {
      // Does not interrupt a blocked network read; the cancel takes effect at the next entry or
      // XML event.
      cancelled = true;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    public boolean isRunning()
    {
      return state == PlaylistStore.LoaderState.RUNNING;
    }

    public boolean isPending()
    {
      return state == PlaylistStore.LoaderState.PENDING;
    }
  }

  /**
   * Keeps a playlist in a JSON file of the app's private files, with the time it was saved. A
   * load opens the file (reading its timestamp), then reads the playlist.
   */
  public static class PlaylistStore
  {
    /**
     * Shared with PlaylistExpander, which never sets CANCELLED and reports a cancel through its
     * own flag.
     */
    public enum LoaderState
    {
      PENDING,
      RUNNING,
      DONE,
      FAILED,
      CANCELLED
    }

    /** Set to CANCELLED from another thread to stop a load. */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the opened file was saved, in epoch milliseconds. */
    public long timestamp;

    /**
     * Set only by the one-argument constructor and used only by save; loading goes through json
     * instead.
     */
    private final Playlist playlist;
    /**
     * Set by a successful open; read parses it, so read must follow open.
     */
    private JSONObject json;

    public PlaylistStore()
    {
      this(null);
    }

    public PlaylistStore(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /**
     * Reads the file. Throws FileNotFoundException when it is missing, IOException when it cannot
     * be read as a playlist.
     */
    public void open(Context context, String filename) throws IOException
    {
      // A store that was cancelled before open returns without reading, and json stays null.
      if (isCancelled())
      {
        return;
      }
      state = LoaderState.RUNNING;
      try (InputStream in = context.openFileInput(filename))
      {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
        {
          bytes.write(buffer, 0, n);
        }
        // Decodes the whole file as UTF-8, the charset save writes.
        json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A file without a timestamp fails the open even if it holds a valid playlist.
        timestamp = json.getLong("timestamp");
        finish(LoaderState.DONE);
      }
      catch (JSONException e)
      {
        // Malformed JSON is reported as an IOException that wraps it, so callers catch one type. A
        // missing file's FileNotFoundException passes through the next branch unchanged.
        finish(LoaderState.FAILED);
        throw new IOException(e);
      }
      catch (IOException e)
      {
        finish(LoaderState.FAILED);
        throw e;
      }
    }

    /**
     * The playlist of the opened file.
     */
    public Playlist read(Context context) throws IOException
    {
      try
      {
        // Parses the kept JSON again on each call, so every read returns a new Playlist; matches
        // tells such copies apart, while isSamePlaylist joins them.
        return fromJson(json);
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }
    }

    /**
     * Writes the playlist with the current time as its timestamp.
     */
    public void save(Context context, String filename) throws IOException
    {
      // Sets RUNNING even over CANCELLED, so a save always runs and replaces an earlier cancel
      // with its own result.
      state = LoaderState.RUNNING;
      // MODE_PRIVATE replaces any earlier file of the same name.
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
      {
        // The save time in epoch milliseconds becomes the timestamp that open later reads back.
        out.write(playlist.toJson(System.currentTimeMillis()).toString()
            .getBytes(StandardCharsets.UTF_8));
        finish(LoaderState.DONE);
      }
      catch (JSONException e)
      {
        finish(LoaderState.FAILED);
        throw new IOException(e);
      }
      catch (IOException e)
      {
        finish(LoaderState.FAILED);
        throw e;
      }
    }

    private void finish(LoaderState result)
    {
      // Keeps CANCELLED once set, so the result of a load never overwrites a cancel that arrived
      // from another thread meanwhile.
      if (!isCancelled())
      {
        state = result;
      }
    }

    public boolean isCancelled()
    {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed()
    {
      return state == LoaderState.FAILED;
    }

    public boolean isRunning()
    {
      return state == LoaderState.RUNNING;
    }

    public boolean isPending()
    {
      return state == LoaderState.PENDING;
    }
  }
}
