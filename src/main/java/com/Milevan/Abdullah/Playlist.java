/*
 * Models a playlist and converts it to and from JSON. PlaylistFile carries the JSON between memory
 * and storage: load fills it from a file or URL and the Playlist(PlaylistFile, Context)
 * constructor reads the fields out, while PlaylistFile(Playlist) followed by save goes the other
 * way. PlaylistExpander builds a Playlist from parallel string arrays. Both helpers keep a
 * volatile state that another thread may move to a cancelled value while a worker runs load or
 * build.
 */
package com.Milevan.Abdullah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A PlaylistFile keeps it as one JSON object: id, name, description,
 * imageUrl, author, category, the time it was saved (timestamp, in milliseconds) and a "tracks"
 * array of objects with file, title, description and type.
 */
public class Playlist {
    /**
     * Immutable; the four strings are stored as given, null included.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    /**
     * The list is final, so tracks are only ever added to it, as the JSON constructor and build
     * do.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only PlaylistExpander.build uses this, and it fills every field itself.
     */
    private Playlist() {
    }

    /**
     * Missing keys become empty strings through optString, and a missing or non-array tracks value
     * leaves tracks empty.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        author = json.optString("author");
        category = json.optString("category");
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; null != array && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                track.optString("description"), track.optString("type")));
        }
    }

    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, CANCELLING, CANCELLED, FINISHED }

        /**
         * Volatile so that a CANCELLING written on another thread is seen by the reading loop in
         * load.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * load sets this from the JSON and save sets it to the save time; a JSON with no timestamp
         * gives 0.
         */
        public long timestamp;
        /**
         * Starts empty; load replaces it, while save adds the timestamp key to it in place.
         */
        private JSONObject json = new JSONObject();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            // org.json's put with a null value removes the key, so null fields are left out and
            // read back later as empty strings.
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                }
                json.put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("tracks", tracks);
            } catch (JSONException e) {
                // put throws only for a null name, and every name here is a constant.
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            // Both CANCELLING and CANCELLED count, so a cancel that load has not yet acted on is
            // already reported.
            return PlaylistFileState.CANCELLING == state || PlaylistFileState.CANCELLED == state;
        }

        /**
         * Reads the app's private file named url, or, where url is a URL (http:, file:), that URL.
         * A missing file gives FileNotFoundException. Once the state is CANCELLING it stops
         * reading and sets CANCELLED.
         */
        public void load(Context context, String url) throws IOException {
            // RUNNING is set on entry, replacing whatever state was there before.
            state = PlaylistFileState.RUNNING;
            InputStream in;
            // A plain name such as "playlist.json" has no protocol, so new URL throws
            // MalformedURLException and the name is opened as a private file.
            try {
                in = new URL(url).openStream();
            } catch (MalformedURLException e) {
                in = context.openFileInput(url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                String line;
                while (null != (line = reader.readLine())) {
                    // The state is checked once per line, before the line is kept; on cancel, json
                    // and timestamp keep their earlier values.
                    if (PlaylistFileState.CANCELLING == state) {
                        state = PlaylistFileState.CANCELLED;
                        return;
                    }
                    text.append(line).append('\n');
                }
                // Text that is not a JSON object, an empty file included, becomes an IOException,
                // and the state stays RUNNING.
                json = new JSONObject(text.toString());
                timestamp = json.optLong("timestamp");
                state = PlaylistFileState.FINISHED;
            } catch (JSONException e) {
                throw new IOException("Not a playlist: " + url, e);
            } finally {
                reader.close();
            }
        }

        public void save(Context context, String name) throws IOException {
            state = PlaylistFileState.RUNNING;
            // The time is taken before the write and stored both in the field and in the JSON.
            timestamp = System.currentTimeMillis();
            Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
            try {
                // The JSON is written as a single line; load rebuilds it by joining lines, so the
                // extra newline it adds is harmless to parsing.
                writer.write(json.put("timestamp", timestamp).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writer.close();
            }
            // A failed write skips this line, so the state stays RUNNING.
            state = PlaylistFileState.FINISHED;
        }
    }

    /**
     * Builds a playlist from its fields and track arrays; the arrays are read at the same index.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        /**
         * Only id and name are fixed at construction; the public fields and the arrays may be set
         * any time before build.
         */
        private final String id;
        private final String name;
        /**
         * Defaults to empty, so build with no tracks set gives a playlist with no tracks.
         */
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return PlaylistExpanderState.CANCELLED == state;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // build indexes all four arrays by the position in files, so titles, descriptions and
            // trackTypes must be at least as long as files; entries past that length are ignored.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            // An expander already cancelled stays CANCELLED, and the loop below then adds nothing.
            if (PlaylistExpanderState.PENDING == state) {
                state = PlaylistExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            // Cancellation is checked before each track, so a build cancelled part way returns a
            // playlist holding only the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Only a build that ran without a cancel ends FINISHED; calling build again on a
            // finished expander leaves it FINISHED.
            if (PlaylistExpanderState.RUNNING == state) {
                state = PlaylistExpanderState.FINISHED;
            }
            return playlist;
        }
    }
}
