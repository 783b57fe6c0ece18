/*
 * Drives PlaylistManager through intents and checks what it broadcasts, which playlist it holds as
 * current, and what it shares with AudioService. A local HTTP server supplies three playlists: a
 * valid one, a broken one, and a slow one held back by a latch. Each test sends intents through
 * the Host helper and reads the broadcasts Host recorded. Setup clears the current playlist, so no
 * state carries over from an earlier test.
 */
package com.Milevan.Abdullah;

import static com.Milevan.Abdullah.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner provides Intent, Context and the R string arrays on the JVM, so no device
 * is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Playlist with a single track; its id p1 and category Demo are checked again after expansion.
     */
    private static final String PLAYLIST = "{\"id\": \"p1\", \"name\": \"First\", \"category\": \"Demo\", \"tracks\": "
        + "[{\"file\": \"song.mp3\", \"title\": \"Song\", \"description\": \"A song\", \"type\": \"audio/mpeg\"}]}";

    private final Host host = new Host();
    /**
     * Counts down when the slow handler is reached. JUnit makes a new test instance for each test,
     * so both latches start fresh every time.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * The slow handler waits on this latch before it answers, which keeps a load in progress for
     * as long as the test needs.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the OS choose a free port, and url() reads back the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, handlers run on the server's dispatch thread, so a blocked slow
        // handler would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/first.json", exchange -> AudioCacheServiceTest.reply(exchange, "application/json", PLAYLIST.getBytes("UTF-8")));
        // A lone bracket is invalid JSON, so loading /broken.json ends with ERROR_LOADING.
        server.createContext("/broken.json", exchange -> AudioCacheServiceTest.reply(exchange, "application/json", "[".getBytes("UTF-8")));
        // Answers only once the test releases it, so that a load stays under way.
        server.createContext("/slow.json", exchange -> {
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            AudioCacheServiceTest.reply(exchange, "application/json", PLAYLIST.getBytes("UTF-8"));
        });
        server.start();
        // Registers for every broadcast before any intent is sent, so extras() and received() can
        // report them.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            host.listen("com.exampletones.player.Audioplayer_1592405569_e1a08fe279.PlaylistManager.broadcast." + broadcast);
        }
        // The current playlist is static, so it is reset here and each test starts with no
        // playlist.
        setCurrentPlaylist(null);
    }

    @After
    public void stopServing() {
        // Releasing first lets a handler that is still waiting return; stop(0) does not wait for
        // exchanges to finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent load(String name) {
        return createLoadIntent(host.context, name);
    }

    private Intent command(String action) {
        return new Intent(action).setClass(host.context, PlaylistManager.class);
    }

    /**
     * Returns the named extra of each recorded broadcast, in the order received; the list is empty
     * if none arrived.
     */
    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : host.received(broadcast)) {
            values.add(intent.getStringExtra(extra));
        }
        return values;
    }

    private static List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            files.add(track.file);
        }
        return files;
    }

    @Test
    public void loadsAServedPlaylistOrSaysWhyNot() throws Exception {
        host.deliver(load(url("/first.json")));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("First", playlist.name);
        assertEquals("Song", playlist.tracks.get(0).title);
        assertSame(playlist, AudioService.playlist);
        assertEquals(Arrays.asList("p1"), extras(PLAYLIST_LOADED, EXTRA_PLAYLIST_ID));

        // The served file was never saved, so it has no time and is stale for any max age.
        host.deliver(load(url("/first.json")).putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
        // A name with no scheme that matches no file gives NOT_FOUND, and the broken JSON gives
        // ERROR_LOADING, in that order.
        host.deliver(load("missing.json"));
        host.deliver(load(url("/broken.json")));
        assertEquals(Arrays.asList("STALE", "NOT_FOUND", "ERROR_LOADING"),
            extras(PLAYLIST_NOT_LOADED, EXTRA_STATUS));

        // A load with an empty name is reported on ERROR, not on PLAYLIST_NOT_LOADED. After it,
        // the count of 1 shows that none of the four failed loads broadcast PLAYLIST_LOADED.
        host.deliver(load(""));
        assertEquals(Arrays.asList("ERROR_LOADING"), extras(ERROR, EXTRA_STATUS));
        assertEquals(1, host.received(PLAYLIST_LOADED).size());
    }

    /**
     * The intent carries the resource IDs of four parallel string arrays, not the strings
     * themselves.
     */
    private Intent expand() {
        return command(ACTION_EXPAND_PLAYLIST)
            .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void expandsTheCurrentPlaylistWithTheTrackArraysThenSaves() throws Exception {
        // Setup left no current playlist, so expanding fails with ERROR_EXPANDING.
        host.deliver(expand());
        assertEquals(Arrays.asList("ERROR_EXPANDING"), extras(ERROR, EXTRA_STATUS));

        host.deliver(load(url("/first.json")));
        host.deliver(expand()
            .putExtra(EXTRA_FILENAME, "expanded.json")
            .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        // Expansion keeps the loaded id and category, while the track files must match the files
        // array element by element.
        Playlist expanded = getCurrentPlaylist();
        assertEquals("p1", expanded.id);
        assertEquals("Demo", expanded.category);
        assertEquals(Arrays.asList(host.context.getResources().getStringArray(R.array.playlist_files)), files(expanded));
        // Index 1 relies on the resource arrays having at least two entries.
        assertEquals(host.context.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertEquals(1, host.received(PLAYLIST_EXPANDED).size());
        assertEquals(Arrays.asList("expanded.json"), extras(PLAYLIST_SAVED, EXTRA_FILENAME));
    }

    @Test
    public void savesTheCurrentPlaylistSoThatLoadReadsItBack() throws Exception {
        Intent save = command(ACTION_SAVE_PLAYLIST)
            .putExtra(EXTRA_FILENAME, "mine.json");
        // With no current playlist, saving fails with ERROR_SAVING.
        host.deliver(save);
        assertEquals(Arrays.asList("ERROR_SAVING"), extras(ERROR, EXTRA_STATUS));

        // Builds a playlist in memory with the expander, so saving can be tested without loading
        // first.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p2", "Mine");
        expander.author = "Me";
        Playlist made = expander.setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"The A"}, new String[] {"audio/mpeg"}).build();
        setCurrentPlaylist(made);
        // The same save intent is sent again; this time a current playlist exists.
        host.deliver(save);
        assertEquals(Arrays.asList("mine.json"), extras(PLAYLIST_SAVED, EXTRA_FILENAME));

        // Without a max age a load takes files up to a day old: the saved one is fresh.
        host.deliver(command(ACTION_LOAD_PLAYLIST)
            .putExtra(EXTRA_FILENAME, "mine.json"));
        // assertNotSame shows that the load read and parsed the file again rather than returning
        // the object already in memory.
        Playlist loaded = getCurrentPlaylist();
        assertNotSame(made, loaded);
        assertEquals("p2", loaded.id);
        assertEquals("Me", loaded.author);
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "The A", "audio/mpeg"), Arrays.asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void cancelEndsALoadUnderWay() throws Exception {
        // start() is used instead of deliver() so the test goes on while the load runs; waiting on
        // requested, for at most ten seconds, makes sure the request has reached the server.
        host.start(load(url("/slow.json")));
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel arrives while the handler is still waiting. Releasing it afterwards delivers
        // a response that the manager must discard without setting a playlist.
        host.start(command(ACTION_CANCEL_LOAD));
        release.countDown();
        host.idle();
        assertEquals(Arrays.asList("CANCELLED_LOADING"), extras(ERROR, EXTRA_STATUS));
        assertTrue(host.received(PLAYLIST_LOADED).isEmpty());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void anotherComponentReadsTheStatusTheManagerWrote() throws Exception {
        host.start(load(url("/slow.json")));
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The status is read while the handler is blocked, so LOADING is checked during the load
        // and FRESH after the newly fetched file arrives.
        assertEquals(PlaylistStatus.LOADING, readStatus(host.context));
        assertTrue(isLoading(host.context));
        assertFalse(isSaving(host.context));
        assertFalse(isExpanding(host.context));
        release.countDown();
        host.idle();
        assertEquals(PlaylistStatus.FRESH, readStatus(host.context));
        assertFalse(isLoading(host.context));
    }
}
