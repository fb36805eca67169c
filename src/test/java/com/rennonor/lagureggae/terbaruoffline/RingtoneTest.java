/*
 * Drives the screens' context-menu choices for ringtone, notification and alarm sounds and for
 * sharing under Robolectric, then checks what the app leaves behind. setUp puts a recording
 * content provider in place of the media store, registers a local receiver that collects the
 * set-ringtone broadcasts in arrival order, and starts a local HTTP server that serves one asset
 * as a remote track. A test chooses entries with choose, answers any confirmation with confirm,
 * lets the started services run, and compares the copied files, media store rows, broadcasts and
 * system default sounds. Rows and broadcasts are matched by index, so choices must be made in the
 * order they are asserted.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set a track as ringtone, notification or alarm sound; share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the broadcast actions and extra names of the set-ringtone service, as the
     * filter and the assertions spell them.
     */
    private static final String SET = "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they arrived; assertSet expects the one at index n to belong to
     * media store row n.
     */
    private final List<Intent> sent = new ArrayList<Intent>();
    private HttpServer server;

    /** The device's media store, for the test: keeps what is registered in it. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; setUp clears it so each test
         * starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is its position counted from one, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        MediaStoreStandIn.rows.clear();
        // Registered under the media authority, so the app's inserts into media store URIs reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted by default; the storage test denies it again for its own case.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        // An intent matches a filter only if the filter lists each of its categories, so
        // broadcasts carrying the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, such as /missing.wav, gets a 404, which
        // reportsAFailedCopy sees as a FileNotFoundException in the error broadcast.
        server.createContext("/kota.wav", exchange -> {
            byte[] body = asset("reggae_senja.wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test starts its own server.
        server.stop(0);
    }

    @Test
    public void setsAssetAndRemoteTracksAsEachSound() throws Exception {
        Audio596289 screen = Host.open(Audio596289.class, null);
        // Track 1 now points at the test server, so the notification sound is downloaded and saved
        // under the URL's file name, kota.wav.
        track(1).uri = url("/kota.wav");
        choose(screen, 1, 0);
        choose(screen, 2, 1);
        // The alarm comes from the other screen's playlist, whose track at index 2 is
        // reggae_malam.wav.
        choose(Host.open(Audio596286.class, null), 3, 2);
        // Services run only here, after all three choices, so rows and broadcasts 0, 1 and 2
        // follow the order of the choices.
        Host.runStartedServices();
        assertSet(0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "reggae_pantai.wav", Media.IS_RINGTONE);
        assertSet(1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "kota.wav", Media.IS_NOTIFICATION);
        assertSet(2, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "reggae_malam.wav", Media.IS_ALARM);
    }

    @Test
    public void asksToWriteSettingsFirst() throws Exception {
        Audio596289 screen = Host.open(Audio596289.class, null);
        for (boolean allowed : new boolean[] {true, false}) {
            // Writing is refused before each choice so the screen must ask first.
            setCanWrite(false);
            choose(screen, 2, 0);
            confirm(R.string.write_settings_permission_request);
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            // The screen's request code for the settings screen; onActivityResult below is called
            // with the same code.
            assertEquals(50, request.requestCode);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
            setCanWrite(allowed);
            // Result code 0 both times: whether a service starts depends on the write permission
            // at the time of the first result.
            screen.onActivityResult(50, 0, null);
            setCanWrite(true);
            // A second result with writing allowed must start nothing more: the pending choice is
            // used up by the first result, and a leftover service would break the next round's
            // check.
            screen.onActivityResult(50, 0, null);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(allowed, started != null);
            if (allowed) {
                // Group 2 of the context menu is the notification sound.
                assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(SET + "RINGTONE_TYPE", 0));
            }
        }
    }

    @Test
    public void asksForStorageWithItsReasonFirst() throws Exception {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With the rationale flag on, the screen first shows its reason dialog, which confirm
        // answers, before the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED; only a grant
        // starts the service.
        for (int result : new int[] {-1, 0}) {
            Audio596289 screen = Host.open(Audio596289.class, null); // a screen has one permission request at a time
            choose(screen, 3, 0);
            confirm(R.string.file_save_permission_request);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(result == 0, started != null);
        }
    }

    @Test
    public void refusesWithToasts() throws Exception {
        // A LOADING status in the playlist preferences leaves the new screen without a playlist.
        prefs().edit().putString("STATUS", "LOADING").commit();
        refuses(Host.open(Audio596289.class, null), 2, 0, "No playlist");
        // Cleared before the next screen opens so that screen has its playlist.
        prefs().edit().clear().commit();
        Audio596289 screen = Host.open(Audio596289.class, null);
        // The playlist has no index 3, and track 2 is a live stream.
        refuses(screen, 2, 3, "Could not get the selected item");
        refuses(screen, 2, 2, "A live stream cannot be set as notification sound");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type reported, the ringtone choice is refused.
        refuses(screen, 1, 0, "This device cannot have a ringtone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage leaves nowhere to copy the alarm file.
        refuses(screen, 3, 0, "No external storage to save the alarm sound");
    }

    @Test
    public void reportsAFailedCopy() throws Exception {
        Audio596289 screen = Host.open(Audio596289.class, null);
        track(1).uri = url("/missing.wav");
        choose(screen, 3, 1);
        Host.runStartedServices();
        // The copy failed, so the first broadcast is the error, carrying the exception and URL in
        // its message.
        assertEquals(SET + "ERROR", sent.get(0).getAction());
        assertTrue(sent.get(0).getStringExtra("com.rennonor.lagureggae.terbaruoffline.extra.ERROR_MESSAGE")
                .contains("FileNotFoundException: " + url("/missing.wav")));
        // Nothing is registered in the media store when the copy fails.
        assertTrue(MediaStoreStandIn.rows.isEmpty());
    }

    @Test
    public void sharesTracks() throws Exception {
        Audio596289 screen = Host.open(Audio596289.class, null);
        // Track 1 keeps the playlist's own URL here, and sharing a remote track adds it to the
        // text.
        String kota = "Listening to Reggae Kota http://localhost:8000/reggae_kota.wav";
        choose(screen, 4, 1);
        assertEquals(kota, shared());
        // The share menu item names Reggae Pantai, an asset track, with no URL after it.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        assertEquals("Listening to Reggae Pantai", shared());
        // With no playlist loaded, sharing falls back to the app's name.
        prefs().edit().putString("STATUS", "LOADING").commit();
        Audio596289 empty = Host.open(Audio596289.class, null);
        empty.onOptionsItemSelected(shadowOf(empty).getOptionsMenu().findItem(R.id.share));
        assertEquals("Listening to Lagu Reggae Terbaru Offline", shared());
    }

    private String shared() {
        // Each call consumes the next started activity, so calls must follow the shares one for
        // one.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertSet(int row, int type, String folder, String name, String flag) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // kota.wav was served from the reggae_senja.wav asset, so its bytes are compared with that
        // asset.
        assertArrayEquals(asset(name.equals("kota.wav") ? "reggae_senja.wav" : name), Files.readAllBytes(file.toPath()));
        ContentValues values = MediaStoreStandIn.rows.get(row);
        // The row must point at the copied file and carry the flag for its kind of sound.
        assertEquals(file.getAbsolutePath(), values.getAsString(Media.DATA));
        assertTrue(values.getAsBoolean(flag));
        Intent done = sent.get(row);
        assertEquals(SET + "RINGTONE_SET", done.getAction());
        // The broadcast URI must equal the system default for the type, which shows the default
        // was set to the inserted row.
        assertEquals(done.getStringExtra(SET + "RINGTONE_URI"), RingtoneManager.getActualDefaultRingtoneUri(app, type).toString());
    }

    private void refuses(android.app.Activity screen, int group, int track, String toast) throws Exception {
        choose(screen, group, track);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // getNextStartedService consumes the queue, so a refusal must leave it empty.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the dialog text before pressing its positive button, then idles so the screen's
        // follow-up work runs.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void choose(android.app.Activity screen, int group, int track) {
        Host.chooseFromContextMenu(screen, group, track);
        // Idling runs what the choice posted to the main looper, such as dialogs and toasts.
        Host.idle();
    }

    private void setCanWrite(boolean allowed) {
        // Sets the write-settings app op for this app's uid to allowed or errored.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the STATUS entries the tests write go into this preferences
        // file.
        return app.getSharedPreferences("com.rennonor.lagureggae.terbaruoffline.Audio596289.PlaylistManager", 0);
    }

    private static AudioItem track(int index) {
        // Item of the shared current playlist; changing its uri changes the track that screens
        // opened afterwards use.
        return Audio596289_PlaylistManager.getCurrentPlaylist().getItem(index);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private byte[] asset(String name) throws java.io.IOException {
        try (InputStream in = app.getAssets().open(name)) {
            // Reads the whole asset; try-with-resources closes the stream.
            return in.readAllBytes();
        }
    }
}
