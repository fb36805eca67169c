/*
 * Opens the two screens through Host.open, which checks each is a launcher entry, binds the real
 * audio and cache services and runs whatever services the screen starts, then compares
 * Host.describe's text dump of the screen with a fixed string and checks what its playlist manager
 * recorded.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Each screen opens from the launcher and shows its playlist, controls and menu. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    @Test
    public void offlineScreenShowsItsStaticPlaylist() throws Exception {
        Audio596286 screen = Host.open(Audio596286.class, null);
        // " > " marks the activated row, "[No track] 0:00 / 0:00 play" means nothing is loaded and
        // the play button is the visible one, and "*" marks the checked choice in each submenu.
        assertEquals("Lagu Reggae Offline\n"
                + " > Reggae Pagi | A morning reggae riddim\n"
                + " - Reggae Senja | An evening reggae riddim\n"
                + " - Reggae Malam | A night reggae riddim\n"
                + "[No track] 0:00 / 0:00 play\n"
                + "menu: Share Shuffle (*Off, On) Repeat (*Off, Current song, All songs) Stop", Host.describe(screen));
        assertEquals(PlaylistStatus.UNKNOWN, Audio596286_PlaylistManager.getStatus(screen));
        // getDrawable is null for an ImageButton without an image, so each of the four transport
        // buttons must have one set.
        for (int button : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next}) {
            assertNotNull(((ImageButton) screen.findViewById(button)).getDrawable());
        }
    }

    @Test
    public void radioScreenExpandsAndSavesItsPlaylistThroughItsManager() throws Exception {
        Audio596289 screen = Host.open(Audio596289.class, null);
        assertEquals("Radio Reggae\n"
                + " > Reggae Pantai | A beach reggae riddim\n"
                + " - Reggae Kota | A city reggae riddim, downloadable\n"
                + " - Radio Reggae Live | The reggae radio stream\n"
                + "[No track] 0:00 / 0:00 play\n"
                + "menu: Share Refresh Shuffle (*Off, On) Repeat (*Off, Current song, All songs) Stop", Host.describe(screen));
        // Host.open has already run the started services, so the radio screen's manager is
        // expected to have reached SAVED and written its playlist file by now.
        assertEquals(PlaylistStatus.SAVED, Audio596289_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio596289_playlist.json").isFile());
    }
}
