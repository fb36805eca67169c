/*
 * Checks Playlist's advance rules on small playlists of generated tracks: which index next returns
 * after a completed or a manual move under each repeat mode, how previous wraps, how shuffle
 * orders play, and when two playlists count as holding the same tracks. The playedOnCompletion
 * helper calls next(COMPLETED) from the current index and collects each index until -1, so its
 * list is the play order. Each test builds fresh playlists, and next and previous move the current
 * index, so the order of calls within a test matters.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennonor.lagureggae.terbaruoffline.Playlist.AdvanceReason;
import com.rennonor.lagureggae.terbaruoffline.Playlist.PlaybackMode;
import com.rennonor.lagureggae.terbaruoffline.Playlist.RepeatMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order, repeat and advance rules of Playlist that AudioService and the screens' buttons rest on. */
public class PlaylistRulesTest {
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // Names depend only on the index, so two playlists of the same size hold identical
            // tracks whatever their id.
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.Builder(id, "P").addTracks(files, files, files, new String[0]).build();
    }

    /** The indices a finished track leads to, from the current one on, until the playlist ends. */
    private static List<Integer> playedOnCompletion(Playlist list) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // throw on add.
        List<Integer> played = new ArrayList<Integer>(Arrays.asList(list.getCurrentIndex()));
        // The size bound stops after at most size+1 entries, so a mode that never returns -1
        // cannot loop forever.
        for (int next; (next = list.next(AdvanceReason.COMPLETED)) != -1 && played.size() <= list.size(); ) {
            played.add(next);
        }
        return played;
    }

    @Test
    public void aFinishedTrackFollowsTheRepeatMode() {
        Playlist list = playlist("a", 3);
        assertEquals(Arrays.asList(0, 1, 2), playedOnCompletion(list));
        assertEquals("OFF ends the playlist and keeps the last track", 2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track: from 2 it gives 2, and after moving to 1 it gives
        // 1.
        assertEquals(2, list.next(AdvanceReason.COMPLETED));
        list.setCurrentIndex(1);
        assertEquals(1, list.next(AdvanceReason.COMPLETED));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS steps from 1 to 2, then wraps from the last track back to 0.
        assertEquals(2, list.next(AdvanceReason.COMPLETED));
        assertEquals(0, list.next(AdvanceReason.COMPLETED));
    }

    @Test
    public void manualMovesWrapAtBothEndsWhateverTheRepeatMode() {
        Playlist list = playlist("a", 3);
        list.repeatMode = RepeatMode.ONE_TRACK;
        // From index 0, previous wraps to the last index, 2, even under ONE_TRACK.
        assertEquals(2, list.previous());
        assertEquals(1, list.previous());
        list.repeatMode = RepeatMode.OFF;
        assertEquals(2, list.next(AdvanceReason.MANUAL));
        assertEquals(0, list.next(AdvanceReason.MANUAL));
        // A playlist with no tracks has no index to move to: both moves give -1 and there is no
        // current item.
        Playlist empty = playlist("e", 0);
        assertEquals(-1, empty.next(AdvanceReason.MANUAL));
        assertEquals(-1, empty.previous());
        assertEquals(null, empty.getCurrentItem());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
        for (int round = 0; round < 20; round++) {
            Playlist list = playlist("a", 8);
            // Twenty rounds start at each of the eight indices at least twice.
            list.setCurrentIndex(round % 8);
            list.playbackMode = PlaybackMode.SHUFFLE;
            list.shuffle();
            List<Integer> played = playedOnCompletion(list);
            assertEquals(round % 8, (int) played.get(0));
            assertEquals(8, played.size());
            // Eight entries with eight distinct values means every track played once and none
            // repeated.
            assertEquals(8, new java.util.HashSet<Integer>(played).size());
            list.setCurrentIndex(played.get(0));
            assertEquals("previous wraps to the last in play order", (int) played.get(7), list.previous());
            list.playbackMode = PlaybackMode.SEQUENTIAL;
            list.setCurrentIndex(3);
            assertEquals("shuffle off plays in list order again", 4, list.next(AdvanceReason.MANUAL));
        }
    }

    @Test
    public void sameTracksMeansSameTracksInTheSamePlayOrder() {
        Playlist a = playlist("a", 4);
        assertTrue(a.hasSameTracks(playlist("b", 4)));
        assertFalse(a.matches(playlist("b", 4)));
        assertTrue(a.matches(playlist("a", 4)));
        assertFalse(a.hasSameTracks(playlist("a", 3)));
        assertFalse(a.hasSameTracks(null));
        Playlist shuffled = playlist("a", 4);
        shuffled.playbackMode = PlaybackMode.SHUFFLE;
        do {
            shuffled.setCurrentIndex(0);
            shuffled.shuffle();
        } while (shuffled.next(AdvanceReason.MANUAL) == 1);
        assertFalse(a.hasSameTracks(shuffled));
    }
}
