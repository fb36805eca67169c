/*
 * Robolectric tests that play tracks through AudioService by using the controls of two screens,
 * Audio596286 and Audio596289. Every media source reports the duration set by media(). The first
 * open() in a test binds one AudioService that stays in place for that test. run() then sends each
 * started AudioService intent to that instance, runs every other started service through Host, and
 * only then moves the main looper's clock. Tests act through clicks, row taps, menus and touch
 * events, and always call run() afterwards so that the started intents take effect. They then
 * check the service's state, the screen text from Host.describe, and the notification, toasts and
 * preferences.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Playback through AudioService, driven through the screens' controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for action, extra and preference names, e.g. APP + "audio.action.PLAY".
     */
    private static final String APP = "com.rennonor.lagureggae.terbaruoffline.";
    /**
     * Tests that loop over SCREENS repeat the same steps on both screens against the one service
     * bound by the first open().
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio596286.class, Audio596289.class);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so this is null at the start of each test
     * and set by the first open().
     */
    private AudioService service;
    private Activity screen;
    private ActivityController<? extends Activity> controller;

    @Before
    public void tracks() {
        // Every test starts with 65 s tracks, which show as "1:05". Tests that need a track to end
        // call media(1000) before opening a screen.
        media(65_000);
    }

    private static void media(int durationMillis) {
        // The provider ignores the source, so every data source gets the same duration and a 100
        // ms preparation delay; the 200 ms run after each click outlasts that delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(durationMillis, 100));
    }

    /** Opens a screen as Host.open does, but started AudioService intents reach the bound instance, as on a device. */
    private void open(Class<? extends Activity> type, Intent extras) throws Exception {
        if (service == null) {
            service = Host.bindable(AudioService.class, APP + "audio.action.START", APP + "audio.action.PLAY");
            Host.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        }
        // A launcher intent aimed at the screen class; extras, when given, are merged into it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName());
        // setup() takes the activity through create, start and resume, so any service it starts on
        // the way is queued for run().
        controller = Robolectric.buildActivity(type, extras == null ? launch : launch.putExtras(extras)).setup();
        screen = controller.get();
        // run(0) handles whatever the screen started during setup without moving the clock.
        run(0);
    }

    /** Runs the services started so far, then lets the clock move. */
    @SuppressWarnings("unchecked")
    private void run(long millis) throws Exception {
        // Each started intent is handled before the next one is taken, and Host.idle() runs after
        // each, so a service started by another service is picked up in the same loop; the loop
        // ends when the queue is empty.
        Host.idle();
        for (Intent intent; (intent = shadowOf((android.app.Application) app).getNextStartedService()) != null; Host.idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Sending the intent straight to the kept instance keeps one playing service
                // across screens and tests; startId 1 is used each time.
                service.onStartCommand(intent, 0, 1);
            } else {
                Host.runService((Class<? extends Service>) Class.forName(name), intent);
            }
        }
        // The clock moves only after the queue is drained, so the play position grows by about
        // millis, e.g. run(2000) after a tap shows "0:02".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clicking is followed by 200 ms, enough for the click's intents and the 100 ms preparation.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run(200);
    }

    private void tapRow(int position) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        run(200);
    }

    private MenuItem menu(int id) {
        // A fresh menu is built and filled by the screen on each call, so its checked items show
        // the choices at that moment.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void contextItem(int group, int track) throws Exception {
        Host.chooseFromContextMenu(screen, group, track);
        run(200);
    }

    private String title(int track) throws Exception {
        // Titles come from the screen's own playlist, so the loops work for either screen.
        return Host.playlist(screen).getItem(track).title;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String controls() {
        String shown = Host.describe(screen);
        // Keeps the part of the description from the first '[' up to just before "\nmenu:", e.g.
        // "[Reggae Malam] 0:00 / 1:05 pause". This throws if either marker is missing.
        return shown.substring(shown.indexOf('['), shown.indexOf("\nmenu:"));
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            tapRow(1);
            // 200 ms after the tap plus 2000 ms gives a position of 2.2 s, shown as "0:02", and a
            // seek bar max equal to the 65 000 ms duration.
            run(2000);
            assertTrue(Host.describe(screen), Host.describe(screen).contains(" > " + title(1) + " |"));
            assertEquals("[" + title(1) + "] 0:02 / 1:05 pause", controls());
            assertEquals(65_000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
            assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        }
    }

    @Test
    public void pausePlayAndStop() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            tapRow(0);
            click(R.id.pause);
            assertEquals(AudioService.State.Paused, service.getState());
            View time = screen.findViewById(R.id.time_current);
            // While paused the current-time view changes visibility; the test checks only that it
            // differs after 500 ms and is visible again once playing.
            int shown = time.getVisibility();
            run(500);
            assertTrue(shown != time.getVisibility());
            assertTrue(controls().endsWith(" play"));
            click(R.id.play);
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals(View.VISIBLE, time.getVisibility());
            assertTrue(controls().endsWith(" pause"));
            screen.onOptionsItemSelected(menu(R.id.stop));
            // run(0) lets the stop intent reach the service.
            run(0);
            assertEquals(AudioService.State.Stopped, service.getState());
            // After a stop the title brackets are empty and the time resets to 0:00, but the
            // duration stays at 1:05.
            assertEquals("[] 0:00 / 1:05 play", controls());
        }
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrTheSelection() throws Exception {
        open(Audio596286.class, null);
        // The rows play Reggae Pagi, Reggae Senja, Reggae Malam. From row 0, next goes to Senja;
        // prev goes back to Pagi, and a second prev wraps to Malam, the last row.
        tapRow(0);
        click(R.id.next);
        assertEquals("Reggae Senja", service.getCurrentItem().title);
        assertEquals("[Reggae Senja] 0:00 / 1:05 pause", controls());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(Host.describe(screen).contains(" > Reggae Malam |"));
        assertEquals("[Reggae Malam] 0:00 / 1:05 pause", controls());
        // The other screen, while this playlist plays: its buttons move its selection only
        open(Audio596289.class, null);
        // Next on the screen that is not playing moves its selection from row 0 to Reggae Kota,
        // while the service keeps playing Reggae Malam.
        click(R.id.next);
        assertTrue(Host.describe(screen), Host.describe(screen).contains(" > Reggae Kota |"));
        assertEquals("Reggae Malam", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void backOnAudio596289AfterTheTrackMovedOnNextPlaysTheFollowingTrack() throws Exception {
        backOnAudio596289AfterTheTrackMovedOnToRow1();
        click(R.id.next);
        assertEquals(title(2), service.getCurrentItem().title);
    }

    @Test
    public void backOnAudio596289AfterTheTrackMovedOnPreviousPlaysTheTrackBefore() throws Exception {
        backOnAudio596289AfterTheTrackMovedOnToRow1();
        click(R.id.prev);
        assertEquals(title(0), service.getCurrentItem().title);
    }

    private void backOnAudio596289AfterTheTrackMovedOnToRow1() throws Exception {
        // With 1 s tracks, the screen goes into the background and 1100 ms pass, so track 0 ends
        // and the service moves on to row 1. Once the screen is back, its selection follows to row
        // 1, and next/prev then count from there.
        media(1000);
        open(Audio596289.class, null);
        tapRow(0);
        controller.pause().stop();
        run(1100);
        assertEquals(title(1), service.getCurrentItem().title);
        controller.restart().start().resume();
        run(200);
        assertTrue(Host.describe(screen), Host.describe(screen).contains(" > " + title(1) + " |"));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        open(Audio596286.class, null);
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Touch x in the middle of the track area between the paddings, so the progress is about
        // half of 65 000, i.e. 32 500 within 1000.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        run(0);
        // The service position follows the seek within 50 ms, and the time label shows the same
        // value formatted.
        assertEquals(bar.getProgress(), service.getCurrentPosition(), 50);
        assertEquals(32_500, bar.getProgress(), 1000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChoicesAreShownSavedAndRestored() throws Exception {
        open(Audio596286.class, null);
        String[] toasts = new String[3];
        // Each click moves repeat on one step (current song, all songs, off) and shows one toast.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts[i] = ShadowToast.getTextOfLatestToast();
        }
        assertEquals("Repeating current song|Repeating all songs|Repeat is off", String.join("|", toasts));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(menu(R.id.repeat_mode_all));
        assertTrue(Host.describe(screen).endsWith("Shuffle (Off, *On) Repeat (Off, Current song, *All songs) Stop"));
        // The choices are saved under REPEAT_MODE and PLAYLIST_MODE in the APP + "AudioActivity"
        // preferences.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(APP + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences(APP + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_off));
        // Reopening restores shuffle off, as last chosen, and repeat all songs.
        open(Audio596286.class, null);
        assertTrue(Host.describe(screen).endsWith("Shuffle (*Off, On) Repeat (Off, Current song, *All songs) Stop"));
    }

    @Test
    public void atTheEndOfATrackTheServiceFollowsTheChoices() throws Exception {
        media(1000);
        open(Audio596286.class, null);
        screen.onOptionsItemSelected(menu(R.id.repeat_mode_single));
        tapRow(2);
        // Repeat single: after the 1 s track ends, Reggae Malam plays again.
        run(1100);
        assertEquals("Reggae Malam", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        screen.onOptionsItemSelected(menu(R.id.repeat_mode_all));
        // Repeat all: the end of the last row wraps to Reggae Pagi.
        run(1100);
        assertEquals("Reggae Pagi", service.getCurrentItem().title);
        screen.onOptionsItemSelected(menu(R.id.repeat_mode_off));
        screen.onOptionsItemSelected(menu(R.id.shuffle_mode_on));
        StringBuilder played = new StringBuilder(service.getCurrentItem().title);
        // With repeat off and shuffle on, the current track plus two more endings cover all three
        // titles in some order.
        for (int i = 0; i < 2; i++) {
            run(1100);
            played.append('|').append(service.getCurrentItem().title);
        }
        for (String title : new String[] {"Reggae Pagi", "Reggae Senja", "Reggae Malam"}) {
            assertTrue(played.toString(), played.toString().contains(title));
        }
        // A third ending with repeat off stops playback; 0:01 is the 1000 ms duration.
        run(1100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("[] 0:00 / 0:01 play", controls());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // The AutoPlayTrack extra makes the screen play row 1 at start without a tap.
            open(type, new Intent().putExtra("AutoPlayTrack", 1));
            run(200);
            assertTrue(Host.describe(screen), Host.describe(screen).contains(" > " + title(1) + " |"));
            assertEquals("[" + title(1) + "] 0:00 / 1:05 pause", controls());
            screen.onOptionsItemSelected(menu(R.id.stop)); // a screen plays on its own only while nothing plays
        }
    }

    @Test
    public void notificationShowsTheTrackAndOpensTheOwnerScreen() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            tapRow(1);
            // While a track plays there is exactly one notification. Its text is the track title,
            // and its tap intent opens the screen that started playback, with fromNotification
            // set.
            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(title(1), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(type.getName(), tap.getComponent().getClassName());
            assertTrue(tap.getBooleanExtra("fromNotification", false));
            click(R.id.pause);
            screen.onOptionsItemSelected(menu(R.id.stop));
            run(0);
            // Stopping removes the notification.
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        }
    }

    @Test
    public void trackContextMenuPlaysPausesResetsAndStops() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            // Each context item's action is known only from the asserted effects below.
            contextItem(14, 0);
            assertEquals(title(0), service.getCurrentItem().title);
            contextItem(15, 1);
            // After item 15 on track 1 and 3000 ms, track 1 plays at "0:03".
            run(3000);
            assertEquals("[" + title(1) + "] 0:03 / 1:05 pause", controls());
            // Item 16 on track 0, which is not current, leaves the service playing; on the current
            // track 1 it pauses.
            contextItem(16, 0);
            assertTrue(service.isPlaying());
            contextItem(16, 1);
            assertTrue(service.isPaused());
            // Item 18 sets the position and time label to zero; item 17 stops and clears the
            // title.
            contextItem(18, 1);
            assertEquals(0, service.getCurrentPosition());
            assertEquals("0:00", text(R.id.time_current));
            contextItem(17, 1);
            assertTrue(service.isStopped());
            assertEquals("[] 0:00 / 1:05 play", controls());
        }
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        // A null MediaInfo makes every source fail, so the service stays Stopped and the controls
        // show the error with a 0:00 duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            tapRow(1);
            assertEquals(AudioService.State.Stopped, service.getState());
            assertEquals("[Unable to play " + title(1) + "] 0:00 / 0:00 play", controls());
        }
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        open(Audio596289.class, null);
        // Built outside open(), so run() does not route intents to it; the test calls
        // onStartCommand by hand.
        AudioService restarted = Robolectric.buildService(AudioService.class).create().get();
        // The PLAY intent carries a playlist id and a PendingIntent wrapping the manager's load
        // intent for that playlist's file.
        Intent play = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 0).putExtra(APP + "extra.PLAYLIST_ID", "Audio596289/playlist_1")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audio596289_PlaylistManager.createLoadIntent(app, "Audio596289_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        restarted.onStartCommand(play, 0, 1);
        // The service stays stopped and starts the wrapped load intent; the test runs the manager
        // itself.
        assertTrue(restarted.isStopped());
        Intent load = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(APP + "Audio596289.PlaylistManager.action.LOAD", load.getAction());
        Host.runService(Audio596289_PlaylistManager.class, load);
        run(200);
        // Once loaded, the service plays track 0 of the new playlist, Reggae Pantai.
        assertEquals("Audio596289/playlist_1", restarted.getPlaylist().id);
        assertTrue(restarted.isPlaying());
        assertEquals("Reggae Pantai", restarted.getCurrentItem().title);
    }
}
