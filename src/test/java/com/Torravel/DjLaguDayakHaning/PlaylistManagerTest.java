/*
 * Drives the screens' playlist managers through PlaylistManagerRun and checks their broadcasts,
 * statuses and saved JSON files. The managers hold their list behind static setters and getters,
 * so a test seeds or clears it before start() and reads it afterwards. Files are kept in the app's
 * files directory under the screen's name.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.PlaylistManagerRun.EXTRA;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Scanner;

/**
 * The playlist managers as the screens drive them: LOAD, EXPAND with SAVE_AFTER_EXPANDING, SAVE
 * and CANCEL, answered by local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * 24 × 3600 × 1000 ms, the maximum age passed with LOAD.
     */
    private static final long ONE_DAY = 86400000L;

    /** The empty list a screen hands to its manager before EXPAND. */
    private static Playlist seed(PlaylistManagerRun run, String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(run.context);
        // For "Audio551929", substring(5) drops the first five characters, giving the folder
        // "Audio551929/playlist_987199_245788_551929" that the loaded list must report.
        expander.fileKey = screen + "/playlist_987199_245788_" + screen.substring(5);
        expander.source = Playlist.PlaylistMode.AUTOMATIC;
        expander.id = "com.Torravel.DjLaguDayakHaning." + screen;
        return expander.build();
    }

    private static Intent load(PlaylistManagerRun run, String fileName, long maxAge) {
        return run.intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsTheArraysAndTheLinkThenSavesAFileThatLoadsAgain() {
        PlaylistManagerRun run = new PlaylistManagerRun("Audio551929", Audio551929_PlaylistManager.class);
        Audio551929_PlaylistManager.setPlaylist(seed(run, "Audio551929"));

        run.start(run.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio551929_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio551929_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio551929_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio551929_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio551929_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING the manager expands, then saves, and broadcasts in that order.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run.actions());
        Playlist expanded = Audio551929_PlaylistManager.getPlaylist();
        assertEquals(asList("track1.wav", "track2.wav", "track3.wav"),
                asList(expanded.getUri(0), expanded.getUri(1), expanded.getUri(2)));
        assertEquals(3, expanded.size());
        assertEquals("Track three", expanded.getItem(2).title);
        assertTrue(new File(run.context.getFilesDir(), "Audio551929_playlist.json").exists());

        // Clearing the list makes the LOAD that follows prove the data comes from the file.
        Audio551929_PlaylistManager.setPlaylist(null);
        run.start(load(run, "Audio551929_playlist.json", ONE_DAY));
        assertEquals(asList("PLAYLIST_LOADED"), run.actions());
        assertEquals("com.Torravel.DjLaguDayakHaning.Audio551929", run.extra("PLAYLIST_ID"));
        Playlist loaded = Audio551929_PlaylistManager.getPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("track3.wav", loaded.getUri(2));
        assertEquals("Audio551929/playlist_987199_245788_551929", loaded.folder);
        // A load within the age limit leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio551929_PlaylistManager.readStatus(run.context));
    }

    @Test
    public void aMissingFileIsNotLoaded() {
        PlaylistManagerRun run = new PlaylistManagerRun("Audio545493", Audio545493_PlaylistManager.class);
        // Nothing was saved in this test, so the load reports NOT_FOUND.
        run.start(load(run, "Audio545493_playlist.json", ONE_DAY));
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run.actions());
        assertEquals("NOT_FOUND", run.extra("STATUS"));
    }

    @Test
    public void aFileSavedMoreThanADayAgoIsStaleUnlessTheAgeIsNotChecked() throws Exception {
        PlaylistManagerRun run = new PlaylistManagerRun("Audio545493", Audio545493_PlaylistManager.class);
        // SAVE writes the list set through setCurrentPlaylist.
        Audio545493_PlaylistManager.setCurrentPlaylist(seed(run, "Audio545493"));
        run.start(run.intent("SAVE").putExtra(EXTRA + "FILENAME", "Audio545493_playlist.json"));
        assertEquals(asList("PLAYLIST_SAVED"), run.actions());

        File file = new File(run.context.getFilesDir(), "Audio545493_playlist.json");
        // The \A delimiter makes the scanner return the whole file as one token.
        Scanner in = new Scanner(new FileInputStream(file), "UTF-8").useDelimiter("\\A");
        JSONObject json = new JSONObject(in.next());
        in.close();
        // 25 hours back is 90,000,000 ms, past the 86,400,000 ms limit, so the next LOAD finds the
        // file stale; the L keeps the product in long arithmetic.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        run.start(load(run, "Audio545493_playlist.json", ONE_DAY));
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run.actions());
        assertEquals("STALE", run.extra("STATUS"));

        // The intent that createLoadIntent builds loads the same 25-hour-old file, so it applies
        // no age limit.
        run.start(Audio545493_PlaylistManager.createLoadIntent(run.context, "Audio545493_playlist.json"));
        assertEquals(asList("PLAYLIST_LOADED"), run.actions());
    }

    @Test
    public void aFileThatDoesNotParseEndsTheLoadWithAnError() throws Exception {
        // Every screen's manager is checked the same way; the assert messages name the screen that
        // fails.
        for (String screen : new String[] {"Audio545493", "Audio545494", "Audio545496", "Audio545498", "Audio545500",
                "Audio545505", "Audio545508", "Audio545509", "Audio551904", "Audio551909", "Audio551918", "Audio551919",
                "Audio551929", "Audio575856", "Audio575858"}) {
            @SuppressWarnings("unchecked")
            PlaylistManagerRun run = new PlaylistManagerRun(screen, (Class<? extends IntentService>)
                    Class.forName("com.Torravel.DjLaguDayakHaning." + screen + "_PlaylistManager"));
            // Mode 0 writes a private file, replacing any earlier one of that name.
            FileOutputStream out = run.context.openFileOutput(screen + "_playlist.json", 0);
            // A JSON object cut off after its first key, which cannot be parsed.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
            out.close();
            run.start(load(run, screen + "_playlist.json", ONE_DAY));
            assertEquals(screen, asList("PLAYLIST_NOT_LOADED"), run.actions());
            assertEquals(screen, "ERROR_LOADING", run.extra("STATUS"));
        }
    }

    @Test
    public void aCancelWinsOverTheLoadQueuedBehindIt() {
        PlaylistManagerRun run = new PlaylistManagerRun("Audio545493", Audio545493_PlaylistManager.class);
        Playlist seed = seed(run, "Audio545493");
        Audio545493_PlaylistManager.setCurrentPlaylist(seed);

        // CANCEL is queued ahead of LOAD in the same start. No file exists, yet no NOT_LOADED
        // arrives: only ERROR with CANCELLED_LOADING.
        run.start(run.intent("CANCEL"), load(run, "Audio545493_playlist.json", ONE_DAY));
        assertEquals(asList("ERROR"), run.actions());
        assertEquals("CANCELLED_LOADING", run.extra("STATUS"));
        // The cancelled load leaves the very same list object in place.
        assertSame(seed, Audio545493_PlaylistManager.getCurrentPlaylist());
    }
}
