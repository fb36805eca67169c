/*
 * Checks the Track info dialog that context-menu group 6 opens: metadata rows for asset and remote
 * tracks, stream figures from a status page, hidden rows and toasts on failure, cancelling, and
 * survival across recreation. A local HTTP server answers the status page with whatever page
 * holds, counts requests in hits, and can hold its answer on gate so a test acts while the
 * screen's task is still running. Robolectric's metadata retriever shadow supplies the metadata,
 * keyed by data source; helpers open the dialog, wait for it and read each row as text, or null
 * when hidden.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's "Track info" dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog's multi-line texts use the platform line separator, so expectations are built
     * with it.
     */
    private static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    private String base;
    /**
     * Volatile because the test thread writes it and the server's thread reads it.
     */
    private volatile String page = "";
    /**
     * When set, the server holds each answer until it is counted down, keeping the screen's task
     * running; null answers at once.
     */
    private volatile CountDownLatch gate;
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The screen asks for /7.html on the stream's server rather than the stream URL itself;
        // only this path is answered.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                if (gate != null) {
                    // Bounded wait, so a gate never counted down delays the server thread but
                    // cannot block it forever.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void assetTrackShowsItsMetadataOrTitleAndDescription() throws Exception {
        Activity screen = Host.open(Audio596286.class, null);
        // Maps every file-descriptor data source to the key asset, so metadata added under that
        // key is what asset tracks read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        Dialog dialog = info(screen, 0);
        // With no metadata, artist, album and year are hidden and read as null; title and
        // description still show.
        assertEquals("Reggae Pagi|null|null|null|A morning reggae riddim", texts(dialog));
        reset(screen);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Jah Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ALBUM, "Roots");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "1979");
        assertEquals("Reggae Pagi|Jah Band|Roots|1979|A morning reggae riddim", texts(info(screen, 0)));
    }

    @Test
    public void remoteTrackShowsMetadataReadFromItsUrl() throws Exception {
        Activity screen = Host.open(Audio596289.class, null);
        String url = base + "/reggae_kota.wav";
        item(screen, 1).uri = url;
        // Remote metadata is keyed by the URL string, the same one the track now holds.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Kota Crew");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2001");
        assertEquals("Reggae Kota|Kota Crew|null|2001|A city reggae riddim, downloadable", texts(info(screen, 1)));
    }

    @Test
    public void liveStreamShowsSongTitleAndShoutcastFigures() throws Exception {
        Activity screen = Host.open(Audio596289.class, null);
        item(screen, 2).uri = base + "/stream";
        // Fields are listeners, status, peak, max, unique, bitrate, then song title: 5 listeners,
        // status 1 shown as Online, peak 9, max 32, 4 unique, 128 kbps.
        page = "<html><body>5,1,9,32,4,128,Bob Marley - Jamming</body></html>";
        Dialog dialog = info(screen, 2);
        // The song title follows the track name after a blank line.
        assertEquals("Radio Reggae Live" + NL + NL + "Bob Marley - Jamming", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 32" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void badStreamPageOpensDialogWithoutFiguresAndIsNotAskedAgain() throws Exception {
        Activity screen = Host.open(Audio596289.class, null);
        item(screen, 2).uri = base + "/stream";
        page = "<html><body>Not found</body></html>";
        Dialog dialog = info(screen, 2);
        // An unparsable page leaves the title alone and hides the figures row.
        assertEquals("Radio Reggae Live|null", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text));
        reset(screen);
        dialog = info(screen, 2);
        assertEquals("Radio Reggae Live|null", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text));
        // One request for two opens: the failed result is kept and not fetched again.
        assertEquals(1, hits.get());
    }

    @Test
    public void unopenableAssetShowsTitleAndNoItemShowsToast() throws Exception {
        Activity screen = Host.open(Audio596286.class, null);
        // An asset that cannot be opened yields no metadata, yet title and description still show.
        item(screen, 1).uri = "missing.wav";
        assertEquals("Reggae Senja|null|null|null|An evening reggae riddim", texts(info(screen, 1)));
        Activity second = Host.open(Audio596289.class, null);
        // Asked straight for the dialog with no track chosen, the screen shows a toast and keeps
        // no dialog.
        second.showDialog(3);
        Host.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(second).getDialogById(3));
    }

    @Test
    public void cancellingStopsTheTaskAndDialogSurvivesRecreation() throws Exception {
        Activity screen = Host.open(Audio596289.class, null);
        item(screen, 2).uri = base + "/stream";
        page = "0,1,0,0,0,64,Song";
        // Holds the server's answer so the task is still running when the dialog is cancelled.
        gate = new CountDownLatch(1);
        ask(screen, 2);
        // Read by reflection before cancelling, to check the task's own state afterwards.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(screen, "trackInfoTask");
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        // Released only after cancelling, so the task finishes after it was cancelled.
        gate.countDown();
        Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        // A cancelled task opens no track-info dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        StringBuilder description = new StringBuilder();
        // Eighty lines make the description taller than the scroll view, so it can scroll to 300.
        for (int i = 0; i < 80; i++) {
            description.append("line ").append(i).append('\n');
        }
        item(screen, 2).description = description.toString();
        // The next request is answered at once.
        gate = null;
        Dialog dialog = info(screen, 2);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 300);
        Bundle state = new Bundle();
        ((Audio596289) screen).onSaveInstanceState(state);
        // Recreated from the saved state, as after a configuration change.
        Activity again = Robolectric.buildActivity(Audio596289.class, screen.getIntent()).setup(state).get();
        again.showDialog(2); // what Activity.restoreManagedDialogs does, which Robolectric's managed dialogs skip
        dialog = Host.await(() -> ShadowDialog.getLatestDialog());
        Host.idle();
        assertEquals("Radio Reggae Live" + NL + NL + "Song", text(dialog, R.id.title_text));
        assertEquals(description.toString(), text(dialog, R.id.description_text));
        // The restored dialog keeps its text and scroll position.
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void assetTrackInfoSurvivesRecreationWhileThePlaylistLoads() throws Exception {
        Activity screen = Host.open(Audio596289.class, null);
        ask(screen, 0);
        Bundle state = new Bundle();
        ((Audio596289) screen).onSaveInstanceState(state);
        Activity again = Robolectric.buildActivity(Audio596289.class, screen.getIntent()).setup(state).get();
        // The recreated screen has no playlist yet, so the dialog must come from saved state
        // alone.
        assertNull(Host.playlist(again));
        again.showDialog(3); // what Activity.restoreManagedDialogs does, which Robolectric's managed dialogs skip
        // Waits for an AlertDialog owned by the recreated screen, not the earlier one.
        Dialog dialog = Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().getOwnerActivity() == again ? ShadowDialog.getLatestDialog() : null);
        assertEquals("Reggae Pantai", text(dialog, R.id.title_text));
    }

    @Test
    public void parsesShoutcastPageAndReportsFailures() throws Exception { // /7.html parsing and errors
        // Only the first six fields are split off, so the comma in the song title stays.
        TrackInfo info = TrackLoadListener.parse("<html><body>7,0,9,50,6,96,Jah, Rastafari</body></html>");
        assertEquals("7 0 9 50 6 96 Jah, Rastafari", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
        // A page without the number list and one with a non-numeric bitrate both parse to null.
        assertNull(TrackLoadListener.parse("<html>Welcome</html>"));
        assertNull(TrackLoadListener.parse("7,1,9,50,6,high,Title"));
        // With the server stopped the request fails: the listener first gets the failure with the
        // URL and -1, then the very instance TrackInfo.empty() returns.
        server.stop(0);
        List<Object> calls = new ArrayList<Object>();
        new TrackLoadListener(new TrackLoadListener.Listener() {
            public void onTrackLoaded(TrackInfo trackInfo) {
                calls.add(trackInfo);
            }

            public void onTrackLoadFailed(String html, int result) {
                calls.add(html + " " + result);
            }
        }).execute(base + "/stream");
        Host.await(() -> calls.size() == 2);
        assertEquals(base + "/stream -1", calls.get(0));
        assertTrue(calls.get(1) == TrackInfo.empty());
    }

    /** Closes the dialog; Robolectric prepares a managed dialog only when it creates it, so it is dropped too. */
    private static void reset(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
        Host.idle();
    }

    private static void ask(Activity screen, int index) {
        // Group 6 of the context menu is Track info; index picks the track.
        Host.chooseFromContextMenu(screen, 6, index);
    }

    /** Asks for the track's info and waits for the track-info dialog. */
    private static Dialog info(Activity screen, int index) throws Exception {
        ask(screen, index);
        // Polls until the latest dialog is a showing AlertDialog and returns it.
        return Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
    }

    private static String texts(Dialog dialog) {
        return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text)
                + "|" + text(dialog, R.id.year_text) + "|" + text(dialog, R.id.description_text);
    }

    /** A dialog line's text, null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden rows read as null, which is the null in the expected strings.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Object field(Activity screen, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared on the
        // screen's own class.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private static AudioItem item(Activity screen, int index) throws Exception {
        return Host.playlist(screen).getItem(index);
    }
}
