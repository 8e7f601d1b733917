package com.SoldeDex.andapps17;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Playlists are the same when their ids are the
 * same, whatever instance holds them.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    public enum PlaylistSource {
        MANUAL
    }

    /**
     * Sameness rests on the id alone: isSamePlaylist ignores the tracks, and matches also compares
     * them.
     */
    public final String id;
    public String name;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String language;
    public String category;
    /**
     * Asset folder that holds the asset tracks, or null for the asset root
     */
    public String audioFolder;
    /**
     * Class name of the episode screen that owns this playlist
     */
    public String activityClassName;
    /**
     * Part of the owning screens' class names: the first segment of the id
     */
    public String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Volatile, so a change made on one thread is seen on others without locking.
     */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; getCurrentItem then gives null.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // The list is kept as given, not copied.
        this.items = items;
        // For example, "Foo/bar" gives "Foo". With no slash, or a slash at index 0, the whole id
        // is used. The id must not be null.
        int slash = id.indexOf('/');
        ownerName = (slash > 0) ? id.substring(0, slash) : id;
    }

    /**
     * @return true if any entry of the track type array is a feed that must be downloaded and
     * expanded into its episodes
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Stops at the shorter array. An entry with an empty file name does not count. An unknown
        // type name makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists need no shared set-up before they are compared; callers may call this freely.
     */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact match, first hit wins. A null uri matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track as the repeat mode says: a finished track repeats with ONE_TRACK,
     * the last track wraps to the first with ALL_TRACKS.
     * @return false if there is no next track
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track repeats in place with ONE_TRACK; a manual next still advances.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1, this moves to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * @return false if there is no previous track
     */
    public boolean moveToPrevious() {
        // From 0 or -1, it wraps to the last track only with ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * @return true if other is the same playlist with the same tracks in the same order
     */
    public boolean matches(Playlist other) {
        // The cheap id and size checks come before the per-item compare.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. Reading takes two steps: open
     * parses the file and gives its save time, toPlaylist then makes the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a running task
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Time the opened file was saved, in milliseconds
         */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * CANCELLED is final. Once another thread sets it, later FINISHED or FAILED changes are
         * ignored, so the cancel is not overwritten.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * @param filename bare name of a file in the app's private storage
         * @throws FileNotFoundException if there is no such file
         */
        public void open(Context context, String filename) throws FileNotFoundException, IOException {
            setState(LoaderState.RUNNING);
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // After a cancel, the rest of the file is not read. The partial text then usually
                // fails to parse, leaving json null while the state stays CANCELLED.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // The file must be UTF-8 JSON with a numeric top-level "timestamp". Without one, a
                // JSONException makes the state FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setState(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                json = null;
                setState(LoaderState.FAILED);
            }
            finally {
                in.close();
            }
        }

        /**
         * @return the playlist of the opened file, or null if none was read
         */
        public Playlist toPlaylist(Context context) {
            // Null when open was never called, failed to parse, or was cut short by a cancel.
            if (json == null) {
                return null;
            }
            try {
                JSONObject list = json.getJSONObject("playlist");
                JSONArray tracks = list.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A missing "uri" or "type" fails the whole list. An unknown type name throws
                    // IllegalArgumentException out of this method.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    // Absent optional fields read back as null, and duration reads back as 0.
                    item.pubDate = track.optString("pubDate", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.duration = track.optInt("duration");
                    items.add(item);
                }
                // Repeat mode, shuffle mode, state and current index are not stored. A loaded
                // playlist starts at OFF, SEQUENTIAL and index -1.
                Playlist result = new Playlist(list.getString("id"), items);
                result.name = list.optString("name", null);
                result.author = list.optString("author", null);
                result.description = list.optString("description", null);
                result.imageUrl = list.optString("imageUrl", null);
                result.link = list.optString("link", null);
                result.language = list.optString("language", null);
                result.category = list.optString("category", null);
                result.audioFolder = list.optString("audioFolder", null);
                result.activityClassName = list.optString("activityClassName", null);
                return result;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time as its save time
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist; the no-argument constructor leaves it
            // null.
            setState(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null. Null fields are left out of the
                    // file and read back as null by toPlaylist.
                    tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("pubDate", item.pubDate)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("duration", item.duration)
                        .put("type", item.type.name()));
                }
                JSONObject list = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl)
                    .put("link", playlist.link)
                    .put("language", playlist.language)
                    .put("category", playlist.category)
                    .put("audioFolder", playlist.audioFolder)
                    .put("activityClassName", playlist.activityClassName)
                    .put("items", tracks);
                String text = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("playlist", list)
                    .toString();
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                setState(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                // JSON errors are passed on as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays of a podcast: files, titles, descriptions and
     * track types. A feed entry is downloaded and gives one item per episode.
     */
    public static class PlaylistBuilder {

        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String language;
        public String category;
        /**
         * Id of a playlist built without one
         */
        public String path;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean failed;
        /**
         * Kept so that cancel can disconnect a fetch blocked on the network.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder(Context context) {
            // The context is not used. With id and name null, build uses path as the id, or "" if
            // path is also null.
            this(null, null);
        }

        public boolean isPending() {
            // Pending until addTracks runs. fromResources does not mark the builder started.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops a running addTracks, from any thread; build then gives null
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                // Disconnecting from another thread ends a blocked fetch early. addFeed then
                // reports failure, and build gives null because cancelled is set.
                c.disconnect();
            }
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // Indexed by files, so titles, descriptions and trackTypes must be at least as
                // long. The loop stops after the first failed feed; items added before it stay,
                // but build gives null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    if (type.isExpandable()) {
                        // titles[i] and descriptions[i] are not used for a feed: its episodes take
                        // theirs from the feed.
                        failed = !addFeed(files[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            finally {
                // Cleared even when valueOf throws on an unknown type name.
                running = false;
            }
            return this;
        }

        /**
         * Adds the entries of the arrays without downloading anything; feed entries are left out
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            // Same length rule as addTracks: every array must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * @return the playlist, or null if a feed failed or the build was cancelled
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // The id falls back to path, then to "". Items are copied, so later additions do not
            // change the built playlist.
            Playlist playlist = new Playlist(id != null ? id : (path != null ? path : ""), new ArrayList<>(items));
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.language = language;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }

        /**
         * Downloads an RSS 2.0 feed and adds one remote item per episode with an enclosure
         * @return false if the feed could not be fetched or parsed
         */
        private boolean addFeed(String feedUrl) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Published before connecting, so a cancel during connect can disconnect it. The
                // cancelled check below covers a cancel made before this line.
                connection = c;
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                if (cancelled || c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = c.getInputStream();
                try {
                    return parseFeed(in);
                }
                finally {
                    in.close();
                }
            }
            catch (IOException | XmlPullParserException | RuntimeException e) {
                // Malformed feeds that raise runtime errors count as a failed feed, like network
                // errors.
                return false;
            }
            finally {
                // Cleared before the disconnect, so a late cancel does not act on a finished
                // connection.
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        private boolean parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names arrive as written, such as "itunes:author". A
            // feed that uses another prefix for the same namespace is not matched.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            // A root other than <rss> throws XmlPullParserException, which makes the feed count as
            // failed.
            parser.require(XmlPullParser.START_TAG, null, "rss");
            String channelTitle = null;
            AudioItem episode = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Checked on every parse event, so a cancel stops parsing promptly.
                if (cancelled) {
                    return false;
                }
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        // uri stays null until an <enclosure> is seen. Title and description are
                        // "" if the item has none.
                        episode = new AudioItem(null, "", "", AudioItem.Type.REMOTE_FILE);
                        episode.album = channelTitle;
                    }
                    else if (episode == null) {
                        // The first <title> met before any <item> is taken as the channel title.
                        // It becomes each episode's album.
                        if ("title".equals(tag) && channelTitle == null) {
                            channelTitle = parser.nextText();
                        }
                    }
                    else if ("enclosure".equals(tag)) {
                        // With several enclosures, the last one wins. A missing url attribute
                        // leaves uri null.
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                    else if ("title".equals(tag)) {
                        episode.title = parser.nextText();
                    }
                    else if ("description".equals(tag)) {
                        episode.description = parser.nextText();
                    }
                    else if ("pubDate".equals(tag)) {
                        episode.pubDate = parser.nextText();
                    }
                    else if ("itunes:author".equals(tag)) {
                        episode.artist = parser.nextText();
                    }
                    else if ("itunes:duration".equals(tag)) {
                        episode.duration = parseDuration(parser.nextText());
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                    // Items without an enclosure url are dropped.
                    if (episode.uri != null) {
                        items.add(episode);
                    }
                    episode = null;
                }
            }
            // A feed with no items succeeds and adds nothing.
            return true;
        }

        /**
         * @param text seconds, "m:ss" or "h:mm:ss"
         * @return the duration in seconds, 0 if it cannot be read
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // For example, "1:02:03" gives (1*60 + 2)*60 + 3 = 3723, "2:30" gives 150 and
                    // "45" gives 45. An empty or non-numeric part gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            }
            catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
