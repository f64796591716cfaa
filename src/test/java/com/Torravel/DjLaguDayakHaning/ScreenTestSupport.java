/*
 * Drives the app's screens under Robolectric's paused main looper. openFromLauncher resets what
 * the previous test left behind, starts MainActivity, clicks the row that carries the screen's
 * label, and builds the screen from the intent that click started. One map of service instances
 * serves binding, starting and delivery, so the AudioService handed out on bind is the same object
 * that later receives started intents. Every helper that acts on a screen ends with settle(),
 * which interleaves delivery of started intents with main looper tasks; advance() adds clock
 * movement on top of settle().
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Opens a screen from the launcher as Android does, and runs what the screen starts: the services
 * it binds and starts (AudioService, the playlist managers, ...), its local broadcasts and its
 * background tasks. Media players are given a two-second track, as a device would.
 */
final class ScreenTestSupport {

    /**
     * Length in milliseconds that every media player reports for any source; it is set in
     * openFromLauncher.
     */
    static final int TRACK_MILLIS = 2000;

    /**
     * Holds one instance per service class, used both for bind registration and by deliver(), so a
     * bound service and a started one are the same object; it is cleared at the start of each
     * openFromLauncher so that no service outlives its test's application.
     */
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    private ScreenTestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running instance of a service, created on first use. */
    static <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            // Only onCreate runs here; onStartCommand or onHandleIntent comes from deliver(), and
            // onBind from openFromLauncher.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Taps the screen's title in the launcher and opens the screen with the intent the tap sends. */
    static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen, Intent extras) throws Exception {
        // Order matters: everything down to the bind registration must be in place before
        // MainActivity and the screen are set up, since their lifecycle calls may bind, start
        // tasks and create players.
        services.clear();
        // A new application each test: the broadcast manager of the last one must not be reused.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Background tasks run at once, so their results are posted to the main looper in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source gets the same length and a zero preparation delay, whatever file or
        // stream it names.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind only AudioService.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        // MainActivity's content view holds the ListView as its only child; the launcher activity
        // is taken from the list's context.
        ListView list = (ListView) ((ViewGroup) Robolectric.setupActivity(MainActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        Activity launcher = (Activity) list.getContext();
        // The label comes from the screen's manifest entry, so a screen is found only if a row's
        // text equals that label exactly.
        String title = app().getPackageManager().getActivityInfo(new ComponentName(app(), screen), 0)
                .loadLabel(app().getPackageManager()).toString();
        // Every matching row is clicked; the screen's intent is the one the click started, not one
        // built here, so whatever the launcher puts in it reaches the screen.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Extras given by the test are added over the launcher's, replacing any with the same key.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() runs create, start, postCreate, resume and visible; settle() then runs the
        // bindings, broadcasts and tasks those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main looper's due tasks one by one, handing each started intent to its service as
     * soon as it is sent, as Android does, until nothing is left to do.
     */
    static void settle() throws Exception {
        // Allows at most 10000 steps, each one delivery or one task; a task that keeps posting new
        // due work ends the loop there, and settle returns without an error.
        for (int task = 0; task < 10000; task++) {
            // Started intents are checked before every task, so an intent started by a task is
            // handled before the next task runs.
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Hands a started intent to its service as Android would; an IntentService's work runs here. */
    private static void deliver(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = service(type);
        if (service instanceof IntentService) {
            // onHandleIntent is protected, so it is called by reflection on the test thread. This
            // bypasses IntentService's worker thread and its onStartCommand, and the work is done
            // before settle continues.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Flags and start id are 0 for every delivery.
            service.onStartCommand(intent, 0, 0);
        }
    }

    /** Lets the time pass task by task, with everything it brings (positions, blinking, ads). */
    static void advance(long millis) throws Exception {
        // The end is fixed before the first settle, which runs due tasks without moving the clock.
        long end = SystemClock.uptimeMillis() + millis;
        settle();
        // This is zero when nothing is scheduled, which stops the loop. For example, at uptime
        // 1000 with millis 2500 and tasks at 1500 and 3000, the clock jumps by 500, then 1500,
        // then the last 500 to 3500, with a settle after each jump, so tasks that earlier tasks
        // schedule inside the window also run at their own time.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        while (next != 0 && next <= end) {
            // A task time already behind the clock gives a jump of 0 rather than a negative one.
            ShadowSystemClock.advanceBy(Math.max(next - SystemClock.uptimeMillis(), 0), TimeUnit.MILLISECONDS);
            settle();
            next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        }
        ShadowSystemClock.advanceBy(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        settle();
    }

    static RecyclerView recycler(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A measure spec of 0 is UNSPECIFIED; laying out in a 480 by 800 frame makes the
        // RecyclerView create and bind only the rows that fit, so rows() and tapRow() see only
        // those.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** The titles the playlist rows show. */
    static String rows(Activity screen) {
        RecyclerView recycler = recycler(screen);
        StringBuilder titles = new StringBuilder();
        // Titles are listed in child order and joined with ", "; a screen with no rows gives an
        // empty string.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.append(i > 0 ? ", " : "").append(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        return titles.toString();
    }

    static void tapRow(Activity screen, int position) throws Exception {
        // The position must be one of the rows laid out by recycler(); other positions have no
        // view holder.
        recycler(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Chooses an entry of the row's context menu: its group is the action, its id the row. */
    static void contextItem(Activity screen, int group, int position) throws Exception {
        // The item id carries the row position and the group carries the action, so
        // contextItem(screen, 2, 4) selects action 2 on row 4; no menu is built and the item has
        // no menu info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        settle();
    }

    static void optionsItem(Activity screen, int id) throws Exception {
        // The shadow builds an item with this id and hands it to onMenuItemSelected for the
        // options panel; no menu is inflated.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Saves a screen's playlist file with these tracks, so the screen loads them as its fresh list. */
    static void savePlaylist(Class<? extends Activity> screen, AudioItem... tracks) throws Exception {
        String name = screen.getSimpleName();
        // For example, Audio545493 gives the folder Audio545493/playlist_987199_245788_545493,
        // since substring(5) drops the first five characters of the simple name, and the file
        // Audio545493_playlist.json. Tracks keep the given order.
        Playlist playlist = new Playlist(screen.getName(), name + "/playlist_987199_245788_" + name.substring(5));
        for (AudioItem track : tracks) {
            playlist.items.add(track);
        }
        new Playlist.PlaylistLoader(playlist).save(app(), name + "_playlist.json");
    }

    /**
     * Gives a packed asset a tag, as a device's MediaMetadataRetriever would read it from the file
     * (a MediaMetadataRetriever.METADATA_KEY_ value). An asset is known by its place in the package,
     * whichever descriptor the screen opens on it.
     */
    static void tagAsset(String path, int key, String value) throws Exception {
        // The transform keys a descriptor source by its offset alone, so a descriptor the screen
        // opens later on the same asset maps to the key registered here, and so does any
        // descriptor source at that offset. The transform stays set for the rest of the test.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app().getAssets().openFd(path);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), key, value);
        // Closing the descriptor leaves the metadata in place, because it is stored under the
        // string key.
        asset.close();
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Sets a row as a ringtone, notification or alarm sound (context group 1, 2 or 3) as a user
     * would: confirms the write-settings request, allows it in the settings screen, then grants the
     * storage permission that the screen asks for.
     */
    static void setAsSound(Activity screen, int group, int position) throws Exception {
        // Mounted storage, a denied storage permission and a refused write-settings op make the
        // screen go through both requests in turn.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(screen, group, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The screen must have started the settings screen for a result; the op is allowed before
        // the result arrives, as the user's switch in that screen would do.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage permission must be the first one requested; only that one is granted, and it
        // is answered with a single result.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs what the screen starts once it holds both permissions.
        settle();
    }
}
