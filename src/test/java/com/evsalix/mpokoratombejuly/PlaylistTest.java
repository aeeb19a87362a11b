/*
 * Robolectric tests of Playlist navigation and of PlaylistExpander. next and previous are checked
 * under each repeat mode and in shuffle order, and expansion of a .pls playlist is checked against
 * a StreamServer on a free port. next returns the index it moved to, or -1 when playback stops,
 * and previous returns the index it moved back to.
 */
package com.evsalix.mpokoratombejuly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three asset tracks at indices 0 to 2, starting before the first track.
     */
    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "three";
        expander.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        List<Integer> moves = new ArrayList<>();
        // Under OFF, next from no track gives 0 and previous at 0 stays at 0. After moving to 2,
        // an automatic next gives -1 while the current index stays at 2.
        moves.add(playlist.next(Playlist.AdvanceMode.MANUAL));
        moves.add(playlist.previous());
        playlist.setCurrentIndex(2);
        moves.add(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        moves.add(playlist.getCurrentIndex());
        assertEquals("OFF: first, stays first, stops after the last", Arrays.asList(0, 0, -1, 2), moves);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: from 2 it moves on to 0, and from 0 it moves back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic next repeat track 2, while previous still steps back to 1.
        assertEquals(2, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.previous());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // shuffle fills shuffleOrder, and the order is copied before next can change it.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        assertEquals(order, played);
        // Three manual nexts play the order exactly, and previous from its third entry returns its
        // second.
        assertEquals(order.get(1), Integer.valueOf(playlist.previous()));
    }

    @Test
    public void aPlsAtAUrlIsExpandedIntoItsTracksAndACancelledExpansionGivesNoList() throws Exception {
        File dir = Files.createTempDirectory("pls").toFile();
        // The file has two entries: a live URL with length -1 and a relative file with no title.
        Files.write(new File(dir, "radio.pls").toPath(), ("[playlist]\nFile1=http://localhost/live\nTitle1=Radio\n"
                + "Length1=-1\nFile2=tone.wav\nLength2=3\nNumberOfEntries=2\n").getBytes("UTF-8"));
        // Port 0 picks a free port, which is read back with port().
        StreamServer server = StreamServer.start(0, dir);
        try {
            // This expander is built from an id and a name, with no context.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            Playlist playlist = expander.expand(new String[]{"http://localhost:" + server.port() + "/files/radio.pls", "a.wav"},
                    new String[]{"Radio list", "A"}, new String[]{"Listed", ""}, new String[]{"playlist", "asset"}).toPlaylist();
            List<String> items = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                items.add(item.type + " " + item.uri + " " + item.title);
            }
            // The .pls row is replaced by its two tracks, ahead of the plain asset. The untitled
            // entry takes its file name as its title.
            assertEquals(Arrays.asList("STREAM http://localhost/live Radio", "ASSET tone.wav tone.wav", "ASSET a.wav A"), items);
        } finally {
            server.stop();
        }

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // Because the expander is cancelled before expanding, toPlaylist gives null.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).toPlaylist());
    }
}
