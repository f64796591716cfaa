/*
 * Starts MainActivity with the package's launch intent, as a tap on the app's icon would deliver
 * it. A named screen is opened through ScreenTestSupport, so its services, broadcasts and tasks
 * run before its rows are printed.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android does: launches the launcher activity and prints the
 * screens it lists; with -Dscreen=AudioNNNNNN, opens that screen from the launcher and prints its
 * title and playlist (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PackageManager pm = ScreenTestSupport.app().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(ScreenTestSupport.app().getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        // Fails if the launcher lists no screens, after its title has still been printed.
        assertTrue(list.getCount() > 0);

        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
            Activity opened = ScreenTestSupport.openFromLauncher(type, null).get();
            System.out.println(opened.getTitle());
            // Only rows laid out in the 480 by 800 frame are printed, one per line.
            System.out.println("  " + ScreenTestSupport.rows(opened).replace(", ", "\n  "));
        }
    }
}
