/*
 * Plays tracks through the real screens bound to AudioService and checks that controls, texts,
 * modes and preferences follow the service. setUp installs AndroidHost and opens Audio624184. Each
 * helper that touches the screen then calls AndroidHost.run so the service's intents and the
 * screen's updates settle before asserting. Time moves only through elapse, and since every track
 * is reported as 30000 ms long, 31000 ms carries any track past its end. Tests that need another
 * list either open another screen or hand the service a Playlist built by otherPlaylist.
 */
package com.garlabex.alrimapourmonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Served by StandInServer on port 8765, and used as the data source key that
     * failingTrackShowsErrorAndStops makes fail.
     */
    private static final String SAMPLE_TWO = "http://localhost:8765/media/sample2.mp3";

    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp()
    {
        service = AndroidHost.install();
        open(Audio624184.class);
    }

    private void open(Class<? extends Activity> screenClass)
    {
        // setup takes the screen through create, start and resume, and the following run lets it
        // bind and settle.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        AndroidHost.run();
    }

    private void tapRow(int position)
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The RecyclerView has no view holders until it is measured and laid out, and 480x2000 is
        // tall enough for the rows the tests tap.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        AndroidHost.run();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        AndroidHost.run();
    }

    private void elapse(long millis)
    {
        // Advances the main looper's clock by millis and runs the delayed posts that fall due
        // within it. Playback position follows this clock, as the 3000 ms step that reads as 0:03
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AndroidHost.run();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        // Checks only this view's own visibility, not its parents'.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Playlist otherPlaylist()
    {
        // A list with id "other" built from Audio624187's resource arrays, and a separate object
        // from the list this screen shows.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.id = "other";
        return expander.withResources(screen, R.array.Audio624187_track_files, R.array.Audio624187_track_titles,
                R.array.Audio624187_track_descriptions, R.array.Audio624187_track_types).build();
    }

    @Test
    public void tapRowPlaysTrackAndControlsFollow()
    {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Sample one", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        elapse(3000);
        // The max comes from the 30000 ms duration AndroidHost reports, and a progress of 3000
        // reads as "0:03".
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("0:30", text(R.id.time_total));
    }

    @Test
    public void tapRowPlaysOnEveryOtherScreen() throws Exception
    {
        // A BindException is ignored, and the test goes on with whatever already listens on 8765.
        try
        {
            StandInServer.start(8765);
        }
        catch (BindException e)
        {
            // another run's stand-in server already listens there
        }
        try
        {
            for (Class<? extends Activity> screenClass : Arrays.asList(Audio624183.class, Audio624186.class,
                    Audio624187.class, Audio624188.class))
            {
                controller.pause().stop().destroy();
                open(screenClass);
                final RecyclerView recycler = screen.findViewById(R.id.recycler);
                // These screens fill their lists later, so the test waits up to 10 s for more than
                // one row.
                assertTrue(AndroidHost.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 1, 10000));
                tapRow(1);
                assertTrue(screenClass.getSimpleName(), service.isPlaying());
                // The title shown must be row 1's own, whatever list the screen loaded.
                assertEquals(((PlaylistAdapter) recycler.getAdapter()).getItem(1).title, text(R.id.track_title));
                assertTrue(shown(R.id.pause));
            }
        }
        finally
        {
            StandInServer.stop();
        }
    }

    @Test
    public void playPlaysTheAssetTrackAndPauseBlinksTheTime()
    {
        // With no row tapped, play starts the asset track, "Evening intro".
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Evening intro", service.getNowPlayingText());

        elapse(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: it is hidden 500 ms after pausing and shown again
        // 500 ms later.
        elapse(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        elapse(500);
        assertTrue(shown(R.id.time_current));

        elapse(500);
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The 1500 ms spent paused did not advance playback, so it resumes near the 2000 ms where
        // it stopped.
        assertTrue(service.getPosition() >= 2000 && service.getPosition() < 2500);
        elapse(500);
        // Once playing again, the time stays shown at both 500 ms steps, so the blink has stopped.
        assertTrue(shown(R.id.time_current));
        elapse(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void closingThePausedScreenEndsTheBlink()
    {
        controller.pause().stop().destroy();
        open(Audio624187.class);
        tapRow(1);
        click(R.id.pause);
        elapse(500);
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // After the screen is destroyed, a further 500 ms leaves the time hidden, so the view is
        // no longer toggled.
        controller.pause().stop().destroy();
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromOptionsMenu()
    {
        tapRow(1);
        elapse(2000);
        // Stopping from the options menu after 2000 ms of playing resets the seek bar and the time
        // to zero.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AndroidHost.run();
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPrevPlayTheNeighbours()
    {
        tapRow(1);
        // Next from row 1 moves to row 2, prev goes back to row 1, and playback continues
        // throughout.
        click(R.id.next);
        assertEquals("Sample two", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Sample one", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextMovesTheSelectionWhileAnotherListPlays()
    {
        Playlist other = otherPlaylist();
        service.setPlaylist(other);
        // The other list starts playing from the service's play action, as if it were started
        // elsewhere.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        AndroidHost.run();
        click(R.id.next);
        assertSame(other, service.getPlaylist());
        assertEquals("Stand-in radio", service.getNowPlayingText());
        // Play then starts the track this screen selected, Sample one.
        click(R.id.play);
        assertEquals("Sample one", text(R.id.track_title));
    }

    @Test
    public void tappingTheTrackAnotherListPlaysMarksItsRow()
    {
        service.setPlaylist(otherPlaylist());
        // The other list plays its index 1 before this screen's row 1 is tapped.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", 1), 0, 1);
        AndroidHost.run();
        tapRow(1);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Laid out again so the holder reflects the tap before its activated state is read.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void playBeforeTheListLoadsLetsTheOtherTrackEnd()
    {
        tapRow(1);
        controller.pause().stop().destroy();
        // Opens Audio624183 and only idles the looper, without delivering started services'
        // intents, so its list has not loaded when play is pressed.
        controller = Robolectric.buildActivity(Audio624183.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.play);
        // 31000 ms outlasts the 30000 ms track, so the track that was playing ends and the service
        // stops rather than playing another.
        elapse(31000);
        assertTrue(service.isStopped());
    }

    @Test
    public void prevOrNextWithoutPlaylistShowsToast()
    {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio624183.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicked without AndroidHost.run, and the toast is already shown when performClick
        // returns.
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleButtonTogglesAndIsKept()
    {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The mode is kept by its enum name under PLAYLIST_MODE in the AudioActivity preferences
        // file.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.garlabex.alrimapourmonex.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesWithToastsIconsAndPrefs()
    {
        // Each tap cycles the repeat mode from off to ONE_TRACK, then ALL_TRACKS, then off, with a
        // toast each time. The icon shows repeat-one after the first tap and plain repeat after
        // the third.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView icon = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.garlabex.alrimapourmonex.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsSubmenusSetModesAndCheckTheirItems()
    {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A fresh menu from PopupMenu, created and prepared again, shows that the items' checked
        // states come from the service's modes.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void dragSeekBarSeeks()
    {
        tapRow(1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 20000 would, and the
        // position lands within 500 ms of it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        AndroidHost.run();
        assertTrue(service.getPosition() >= 20000 && service.getPosition() < 20500);
        assertEquals("0:20", text(R.id.time_current));
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain()
    {
        // Repeat is set to ONE_TRACK before tapping row 2, the last row.
        click(R.id.indicator_repeat);
        tapRow(2);
        elapse(31000);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // After 31000 ms the same track has restarted, so the position is back under 2000 ms.
        assertTrue(service.getPosition() < 2000);
    }

    @Test
    public void lastTrackEndingStopsWithoutRepeat()
    {
        tapRow(2);
        // Row 2 is the last row and repeat is off, so the track's end stops playback.
        elapse(31000);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void trackEndingPlaysTheNextOne()
    {
        tapRow(1);
        // When row 1 ends, row 2, Sample two, starts.
        elapse(31000);
        assertTrue(service.isPlaying());
        assertEquals("Sample two", text(R.id.track_title));
    }

    @Test
    public void comingBackShowsTheCurrentState()
    {
        tapRow(1);
        // The screen goes to the background and comes back, and its views must be filled again
        // from the service's state.
        controller.pause().stop();
        AndroidHost.run();
        controller.restart().resume();
        AndroidHost.run();
        assertEquals("Sample one", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void anotherListsPlaybackLeavesThisScreenUnchanged()
    {
        String title = text(R.id.track_title);
        service.setPlaylist(otherPlaylist());
        // The other list plays its index 1, while this screen keeps its title and shows play, not
        // pause.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", 1), 0, 1);
        AndroidHost.run();
        assertTrue(service.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void failingTrackShowsErrorAndStops()
    {
        // Setting the data source for SAMPLE_TWO throws, so tapping row 2 stops the service and
        // the title shows the error with the track's name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SAMPLE_TWO), new IOException("gone"));
        tapRow(2);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Sample two"), text(R.id.track_title));
    }

    @Test
    public void playForAnUnloadedListLoadsItThenPlays() throws Exception
    {
        Playlist saved = otherPlaylist();
        saved.id = "saved";
        // Saves a copy with id "saved" to the file the load intent names, so the service can find
        // it only by loading.
        new Playlist.PlaylistFile(saved).save(screen, "Audio624184_playlist.json");
        Intent load = Audio624184_PlaylistManager.createLoadIntent(screen, "Audio624184_playlist.json");
        // Asks to play index 1 of playlist "saved", which the service does not hold, along with a
        // PendingIntent that loads it.
        Intent play = new Intent("com.garlabex.alrimapourmonex.audio.action.PLAY", null, screen, AudioService.class)
                .putExtra("com.garlabex.alrimapourmonex.extra.TRACK_INDEX", 1)
                .putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_ID", "saved")
                .putExtra("com.garlabex.alrimapourmonex.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(screen, 1, load, 0));
        // startService only queues the intent, and runUntil delivers it and runs the service's
        // loading and playing until the service plays.
        RuntimeEnvironment.getApplication().startService(play);
        assertTrue(AndroidHost.runUntil(() -> service.isPlaying(), 5000));
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Sample one", service.getNowPlayingText());
    }
}
