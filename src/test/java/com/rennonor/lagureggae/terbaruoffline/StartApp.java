package com.rennonor.lagureggae.terbaruoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: opens each launcher screen in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void showsEveryLauncherScreen() throws Exception {
        int shown = 0;
        for (String name : Host.launcherActivities()) {
            Activity screen = Host.open((Class<? extends Activity>) Class.forName(name), null);
            System.out.println("\n" + Host.describe(screen) + "\n");
            shown++;
        }
        // The manifest must list exactly two launcher activities; adding or dropping one changes
        // this count and fails the test.
        assertEquals(2, shown);
    }
}
