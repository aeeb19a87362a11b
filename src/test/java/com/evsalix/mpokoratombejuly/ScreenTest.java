/*
 * Drives the Audio547778 screen under Robolectric through a PhoneHost. Each test launches the
 * screen fresh, then works its rows, buttons, menus and dialogs. It checks the views, the
 * AudioService got from host.service, shared preferences and the files dir. launch and rotate
 * rebuild the screen through an ActivityController, and the controller and screen fields always
 * point at the current instance, so view lookups must be redone after a rotate. Most actions are
 * followed by host.pump before asserting; one live-stream test also starts a StreamServer on port
 * 8765, which the @After method stops.
 */
package com.evsalix.mpokoratombejuly;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {
    /**
     * Row titles in adapter order, both as the first launch expands them and as the next launch
     * loads them back; tests compare whole lists, so order and count both matter.
     */
    private static final List<String> TITLES = Arrays.asList("Sample tone", "Downloadable tone", "Live stream",
            "Second tone", "Sample tone over HTTP");

    private PhoneHost host;
    private ActivityController<Audio547778> controller;
    private Audio547778 screen;
    /**
     * Only the live-stream info test sets this; it stays null elsewhere, hence the null check in
     * stopServer.
     */
    private StreamServer server;

    @Before
    public void open() {
        host = new PhoneHost();
        launch();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void launch() {
        // setup drives the activity through create, start and resume, so its views and options
        // menu exist before the first pump.
        controller = Robolectric.buildActivity(Audio547778.class).setup();
        screen = controller.get();
        host.pump();
    }

    /**
     * What a rotation does: the screen saves its state, goes, and comes back from that state.
     */
    private void rotate() {
        Bundle state = new Bundle();
        // The bundle must be filled before the old instance goes; setup(state) then hands it to
        // the new one as its saved state. rotate does not pump, so callers pump or idle the looper
        // afterwards to let the restored screen settle.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio547778.class).setup(state);
        screen = controller.get();
    }

    private AudioService player() {
        return host.service(AudioService.class.getName());
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not bound, so this only
        // works for rows the list has laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTitles() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void clickMenu(int id) {
        // Robolectric's clickMenuItem hands the screen an item carrying only this id, without
        // going through the action bar's menu; the pump then lets the work it starts run.
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    /**
     * Long-presses a row and picks the context menu item with the given title.
     */
    private void pickFromRowMenu(int position, String title) {
        // A fresh menu is built through the row's own listener, with null menu info, so it holds
        // whatever items the screen adds for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        shadowOf(row(position)).getOnCreateContextMenuListener().onCreateContextMenu(menu, row(position), null);
        for (int i = 0; i < menu.size(); i++) {
            // getTitle gives a CharSequence, hence String.valueOf before comparing; the first
            // matching item wins.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Getting here means no item had the title, which fails the test instead of quietly doing
        // nothing.
        throw new AssertionError("No " + title + " in the row's menu");
    }

    /**
     * An item of the options menu as the action bar holds it.
     */
    private MenuItem menuItem(int id) {
        // AppCompat's action_bar id finds the toolbar behind the support action bar, so the item
        // is the one the screen inflated, with its real action view state; findItem gives null
        // when the id is not in that menu.
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    private TextView infoView(int id) {
        // Reads from the most recently shown dialog, so it must be called after the info dialog
        // opened and before any other dialog appears.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void opensWithTheExpandedListThenLoadsTheSavedOneOnTheNextLaunch() {
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        assertEquals(TITLES, rowTitles());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // On the first launch there is no saved list, so the expand action is delivered and its
        // result is written to the files dir.
        assertTrue(host.delivered.contains("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.EXPAND"));
        assertTrue(new File(screen.getFilesDir(), "Audio547778_playlist.json").exists());

        // Relaunching within one test keeps the files dir, so the second launch finds the saved
        // json; clearing delivered leaves only that launch's actions to check.
        controller.pause().stop().destroy();
        host.delivered.clear();
        launch();
        assertEquals(TITLES, rowTitles());
        assertTrue(host.delivered.contains("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.LOAD"));
        assertFalse(host.delivered.contains("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
        // The click goes through the bound row's handler; the pump lets the player start before
        // its state is read.
        row(0).performClick();
        host.pump();
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Sample tone", text(R.id.track_title));
        // 0:30 is the track length formatted the same way as time_current, as the TimeFormatter
        // check below relies on.
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());

        // Five seconds of main-looper time: the bar must have reached at least 4000 ms, allowing
        // it to trail its last update, and must never be ahead of the player's own position.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 4000 && progress <= player().getPosition());
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsErrorAsTheTitle() {
        // The MediaPlayer shadow throws this IOException when that URL is set as a data source, so
        // playing row 1, whose track uses it, fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/tone2.wav"),
                new IOException("unreadable"));
        row(1).performClick();
        host.pump();
        // The failure message takes the title's place and the play button stays, so the screen
        // never shows itself as playing.
        assertEquals("Unable to play Downloadable tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimeThenPlayResumesNextPreviousAndStopActOnThePlayer() {
        row(0).performClick();
        host.pump();
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shown(R.id.play));
        List<Integer> visibility = new ArrayList<>();
        // Three samples 500 ms apart: the test needs at least one visible and one invisible
        // reading, so it does not depend on where in the blink the pause fell.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            visibility.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(visibility.contains(View.VISIBLE) && visibility.contains(View.INVISIBLE));

        // Resuming must end the blink with the time left visible.
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // next moves the player from index 0 to 1, and prev brings the first title back.
        click(R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Downloadable tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Sample tone", text(R.id.track_title));

        clickMenu(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        // Stopping empties the title, unlike the "No track" shown at launch.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhileThePlayerHasAnotherList() {
        // A list built separately, under another name, makes the player's list differ from the
        // screen's.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(screen);
        other.name = "another screen's list";
        player().setPlaylist(other.build());
        // With the player on another list, next and prev only move the activated row: two nexts
        // land on row 1 and one prev on row 0, while the player keeps index -1 and stays stopped.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertEquals(-1, player().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Stopped, player().getState());
    }

    @Test
    public void theSeekBarSeeksThePlayer() {
        row(0).performClick();
        host.pump();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 12000 ms then reads
        // 0:12 on the time text.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.pump();
        assertEquals(12000, player().getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreStoredAppliedRecolouredAndAnnounced() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter before the click; the check below only needs it to differ afterwards.
        Object offFilter = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertNotEquals(offFilter, shuffle.getColorFilter());

        List<String> toasts = new ArrayList<>();
        List<String> stored = new ArrayList<>();
        // Each tap of repeat moves on from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF,
        // giving a toast and a stored name each time.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
            stored.add(prefs().getString("REPEAT_MODE", null));
        }
        assertEquals(Arrays.asList("Repeating the current track", "Repeating all tracks", "Repeat is off"), toasts);
        assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), stored);

        // The menu items set the same modes as the buttons and store them in the same preferences.
        clickMenu(R.id.repeat_mode_all);
        clickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file the screen keeps its shuffle and repeat modes in; its name is not
        // the screen's class name, so it is spelled out here.
        return screen.getSharedPreferences("com.evsalix.mpokoratombejuly.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void trackInfoShowsTheTrackAndComesBackAfterRotating() {
        // The selection is handled at once, but the dialog opens later, so the test pumps until
        // the screen reports it showing, for up to 2 seconds.
        pickFromRowMenu(0, "Track info");
        host.pumpUntil(() -> screen.showingTrackInfo, 2000);
        assertEquals("Sample tone", infoView(R.id.title_text).getText().toString());
        assertEquals("A short tone shipped with the app.", infoView(R.id.description_text).getText().toString());
        // Row 0 is not a stream, so the status text is hidden.
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());

        // Kept so the test can check that a new dialog is shown after rotating, not the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        rotate();
        host.pump();
        // The framework shows a managed dialog again from the saved state; Robolectric's activity
        // keeps no managed dialogs, so the phone's part is done here.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        // The dialog shown after rotating must be a new one, built by the restored screen, with
        // the same texts as before.
        assertNotEquals(before, ShadowDialog.getLatestDialog());
        assertEquals("Sample tone", infoView(R.id.title_text).getText().toString());
        assertEquals("A short tone shipped with the app.", infoView(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamReadsItsStatusPage() throws Exception {
        // The stub serves src/main/assets on the port the live stream row uses; @After stops it.
        server = StreamServer.start(8765, new File("src/main/assets"));
        pickFromRowMenu(2, "Track info");
        // Up to 5 seconds, since the info is read from the status page over HTTP.
        host.pumpUntil(() -> screen.showingTrackInfo, 5000);
        String title = infoView(R.id.title_text).getText().toString();
        // The song part is the current loop file's name without its extension; which file that is
        // depends on the time since the server started, so either is accepted.
        assertTrue(title, title.matches("Live stream\n\n(sample|tone2)"));
        String status = infoView(R.id.shoutcast_text).getText().toString();
        // No stream connection is open during the test, so current and unique listeners are 0; 32
        // and 128 are the server's defaults when no system property is set.
        assertTrue(status, status.startsWith("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0"));
        assertTrue(status, status.endsWith("Maximum listeners: 32\nBitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheItemAndIsNotAskedAgain() {
        // No server is started here, so nothing answers on 8765 and the screen keeps only the
        // item's title; the 8 second wait allows for the failed connection.
        pickFromRowMenu(2, "Track info");
        host.pumpUntil(() -> screen.showingTrackInfo, 8000);
        assertEquals("Live stream", infoView(R.id.title_text).getText().toString());
        // lastBadHtml holding the stream URL is what this test takes as the record of the failed
        // status page.
        assertEquals("http://localhost:8765/stream", screen.lastBadHtml);
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAgain() {
        // Not followed by a pump, so the expanded action view can be seen while the refresh is
        // still running.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = menuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        // After the pump the new list has arrived, the progress view has collapsed and the titles
        // are unchanged.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void rotatingKeepsTheNowPlayingTextTheCurrentTrackAndTheRefreshState() {
        // Row 1 plays before the rotation: its title and activation must survive, and next and
        // prev must still step from index 1.
        row(1).performClick();
        host.pump();
        rotate();
        host.pump();
        assertEquals("Downloadable tone", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Downloadable tone", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The manager is still expanding when the new screen asks (on a phone it starts at once).
        screen.getSharedPreferences("com.evsalix.mpokoratombejuly.Audio547778.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        rotate();
        // Only the main looper is idled here, without a pump, so the manager has not yet delivered
        // its expanded list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        // Until the expanded list arrives, the screen shows the list the manager has.
        assertEquals(TITLES, rowTitles());
        assertTrue(row(1).isActivated());
        // The pump lets the expansion finish, which collapses the refresh view.
        host.pump();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void shareAndSoundSettingsAreSwitchedOff() {
        // Share is missing while Stop is present, so the null comes from the item being removed,
        // not from a failed lookup.
        assertNull(menuItem(R.id.share));
        assertNotNull(menuItem(R.id.stop));
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        shadowOf(row(0)).getOnCreateContextMenuListener().onCreateContextMenu(menu, row(0), null);
        // Only Track info is left in the row's context menu.
        assertEquals(1, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle());
    }
}
