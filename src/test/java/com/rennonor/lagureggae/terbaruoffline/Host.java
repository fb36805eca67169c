package com.rennonor.lagureggae.terbaruoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Robolectric as the app's host: opens screens through the launcher and runs the services they start. */
final class Host {
    /** The bound services, held as the system holds them: their binders hold them only weakly. */
    private static final List<Service> BOUND = new ArrayList<Service>();

    private Host() {
    }

    /** The activities the manifest offers the launcher, in manifest order. */
    static List<String> launcherActivities() {
        // setPackage limits the query to this app, so launcher activities of other installed
        // packages never count.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> names = new ArrayList<String>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** Opens a launcher screen as the launcher would, then lets the services it starts run. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Class<T> screen, Intent extras) throws Exception {
        // Only launcher activities may be opened, so tests take the path a user takes; a screen
        // missing from the manifest's launcher entries fails here.
        if (!launcherActivities().contains(screen.getName())) {
            throw new AssertionError(screen.getName() + " is not a launcher activity");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The screen may bind while setup() runs its lifecycle, so both services must be bindable
        // before the activity is built.
        bindable(AudioService.class, "com.rennonor.lagureggae.terbaruoffline.audio.action.START",
                "com.rennonor.lagureggae.terbaruoffline.audio.action.PLAY");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        runStartedServices();
        return activity;
    }

    /** Makes the screens' bindService calls with these actions reach a real instance of the service, as the system would. */
    static <S extends Service> S bindable(Class<S> serviceClass, String... actions) {
        S service = Robolectric.buildService(serviceClass).create().get();
        // Holding the instance here keeps it reachable for the whole run while its binder is
        // handed out.
        BOUND.add(service);
        for (String action : actions) {
            // One mapping per action; a bind whose intent carries an action not listed here is not
            // connected to this instance.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, RuntimeEnvironment.getApplication(), serviceClass),
                    new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(null));
        }
        return service;
    }

    static void idle() {
        // Runs the main-looper tasks that are already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition gives a value (not false), for at most 10 s. */
    static <T> T await(Callable<T> condition) throws Exception {
        // The limit is wall-clock time; each round sleeps 5 ms so background threads such as a
        // download can progress.
        long end = System.currentTimeMillis() + 10000;
        for (T value; ; Thread.sleep(5)) {
            idle();
            // Any non-null value other than Boolean.FALSE ends the wait, so a condition can both
            // wait and hand back a result.
            if ((value = condition.call()) != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** Chooses the item of this group for this track in a screen's track context menu. */
    static void chooseFromContextMenu(Activity screen, int group, int track) {
        // A throwaway menu item carries the group and, as its id, the track; its order and title
        // play no part.
        screen.onContextItemSelected(new MenuBuilder(screen).add(group, track, 0, "x"));
    }

    /** The playlist a screen shows (both screens keep it in their field "playlist"). */
    static Playlist playlist(Activity screen) throws Exception {
        // getDeclaredField searches only the screen's own class, so the field must be declared
        // there and not inherited.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    /** Runs every service started so far (and those they start in turn), skipping the given ones. */
    static void runStartedServices(Class<?>... skipped) throws Exception {
        // Idle first so services started from posted tasks are queued before the first poll.
        idle();
        Intent intent;
        // Services started while another runs join the queue and are picked up in later rounds
        // until it is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // A skipped service's intent is still taken off the queue, so it is not run later
            // either.
            if (!java.util.Arrays.asList(skipped).contains(serviceClass)) {
                runService((Class<? extends Service>) serviceClass, intent);
            }
            idle();
        }
    }

    /** Runs one started service: an IntentService handles the intent on this thread (its onStartCommand is not called). */
    static <S extends Service> S runService(Class<S> serviceClass, Intent intent) throws Exception {
        // Each call builds a new instance, so state kept in instance fields does not carry over
        // between intents.
        ServiceController<S> controller = Robolectric.buildService(serviceClass, intent).create();
        S service = controller.get();
        if (service instanceof IntentService) {
            // Calling onHandleIntent directly keeps the work on the test thread, so it has
            // finished when this returns.
            Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            controller.destroy();
        } else {
            // Other services get onStartCommand with flags 0 and start id 1.
            controller.startCommand(0, 1);
        }
        idle();
        return service;
    }

    /** What a screen shows: its title, its track rows, its music controls and its options menu. */
    static String describe(Activity screen) {
        // Format, as in AppScreensTest: the title, one line per row (" > " if activated, else " -
        // ", then title | description), "[track] current / total" with " play" or " pause", then
        // "menu:" with submenu choices in brackets and "*" before checked ones.
        StringBuilder text = new StringBuilder(screen.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows attached as children appear, so rows scrolled out of view are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(row.isActivated() ? " > " : " - ").append(text(row, R.id.row_title)).append(" | ")
                    .append(text(row, R.id.row_description)).append('\n');
        }
        text.append("[").append(text(screen.getWindow().getDecorView(), R.id.track_title)).append("] ")
                .append(text(screen.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(screen.getWindow().getDecorView(), R.id.time_total))
                .append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : " pause")
                .append("\nmenu:");
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs after onCreateOptionsMenu so the checked marks reflect the
        // screen's current choices.
        screen.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            text.append(' ').append(item.getTitle());
            if (item.hasSubMenu()) {
                text.append(" (");
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem choice = item.getSubMenu().getItem(j);
                    text.append(j > 0 ? ", " : "").append(choice.isChecked() ? "*" : "").append(choice.getTitle());
                }
                text.append(")");
            }
        }
        return text.toString();
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
