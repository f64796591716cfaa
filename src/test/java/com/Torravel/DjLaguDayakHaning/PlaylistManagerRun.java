/*
 * Wraps one screen's IntentService playlist manager for tests. The constructor registers a local
 * receiver for the manager's five broadcast actions under the screen's prefix, start() runs a
 * fresh manager over a batch of intents, and actions() and extra() read what came back. Broadcasts
 * collect in one list that start() clears first, so each call is judged on its own output only.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives one screen's playlist manager as the system does: the screen's intents go through
 * onStartCommand, the manager's worker thread handles them, and the local broadcasts it sends are
 * received the way the screen registers for them.
 */
final class PlaylistManagerRun {

    /**
     * Prefix of the extras; unlike the actions, it carries no screen name.
     */
    static final String EXTRA = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.";

    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final String prefix;
    private final Class<? extends IntentService> manager;

    PlaylistManagerRun(String screen, Class<? extends IntentService> manager) {
        // For screen "Audio545493" an action reads
        // com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.action.LOAD.
        this.prefix = "com.Torravel.DjLaguDayakHaning." + screen + ".PlaylistManager.";
        this.manager = manager;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // A broadcast that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** An intent for the manager's action ("LOAD", "EXPAND", ...), as the screens write it. */
    Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    /** Starts a new manager with the intents, waits until its worker is done and the broadcasts are in. */
    void start(Intent... intents) {
        broadcasts.clear();
        ServiceController<? extends IntentService> service = Robolectric.buildService(manager).create();
        int startId = 1;
        for (Intent intent : intents) {
            // All intents are queued, with start ids 1, 2 and so on, before the worker handles any
            // of them.
            service.withIntent(intent).startCommand(0, startId++);
        }
        // The IntentService's worker looper. Idling it runs the queued intents in order, and only
        // after that does idling the main looper deliver the broadcasts they sent.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying quits the worker, so the next start() begins with a new manager.
        service.destroy();
    }

    /** The action names of the broadcasts received, without the manager's prefix. */
    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Every recorded action passed the filter, so each one starts with the prefix being
            // cut.
            actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return actions;
    }

    /** The extra of the last broadcast received, by its short name ("STATUS", ...). */
    String extra(String name) {
        // Throws if no broadcast arrived.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + name);
    }
}
