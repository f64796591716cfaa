/*
 * Base activity for the app's screens. onCreate asks the subclass to set its layout before it
 * configures the action bar, and onPostCreate then hands the subclass a swatch callback with no
 * colours. Each start schedules the ad load after a fixed delay, unless the ads have already
 * loaded once; each stop cancels a load that is still waiting. Up navigation opens the first
 * parent screen named by the subclass and finishes this one. The interstitial is created on the
 * first delayed load and destroyed with the screen.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and toolbar, offers up navigation to the
 * parent screen, and loads the ads some time after the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after the start the ads are loaded. */
    static final long AD_DELAY_MILLIS = 3000;

    private static final String INTERSTITIAL_UNIT_ID = "interstitial";

    /**
     * The handler is created on the thread that builds the activity, so the delayed ad load runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by the delayed runnable, so once the ads have loaded, later starts schedule
     * nothing.
     */
    private boolean adsLoaded;
    private InterstitialHelperBase interstitial;

    /**
     * The flag is set before the subclass hook runs, so an override of onDelayedAdLoad sees the
     * ads as already loaded.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            adsLoaded = true;
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Palette callback: the swatch colour and its text colour, -1 for none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is touched and before subclass code after super.onCreate, so
        // the subclass's views already exist when it looks them up.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The up arrow appears only when the parent is reachable and at least one parent class
            // name exists; this is the same test onOptionsItemSelected uses.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screens have no image to take a swatch from.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adsLoaded) {
            // The delay restarts at each start, so a screen stopped before 3000 ms have passed
            // gets a full new delay when it starts again.
            handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onStop() {
        // Removes a load that has not run yet, so no ad is loaded while the screen is stopped.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The interstitial is destroyed and cleared before the activity itself goes.
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** The app's own options-menu step, which ends each screen's onCreateOptionsMenu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Ignores the inflater and the flag and returns the platform's own answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Loads the ads: the screens add their banner; the interstitial is shown once it is loaded. */
    public void onDelayedAdLoad() {
        // The interstitial is built only once per screen. If it is unsupported, fails to
        // initialize or is not loaded at this moment, it stays as it is and nothing is shown.
        if (interstitial == null) {
            interstitial = new AdMobInterstitial(INTERSTITIAL_UNIT_ID);
            // The checks short-circuit in order, so initialize runs only on a supported helper and
            // isLoaded only after a successful initialize.
            if (interstitial.isSupported() && interstitial.initialize(this) && interstitial.isLoaded()) {
                interstitial.show(this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                // Only the first parent class name is used; it is resolved inside this app's
                // package.
                Intent intent = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and closes the
                // screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This screen is finished as well, so Back from the parent does not return here.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether the parent screen can be reached from a screen of the given theme family. */
    public static class ThemeHelper {
        /** The app's theme family, whose toolbar shows the up button. */
        static final String THEME = "material";

        public boolean isReachable(Context context, String themeName) {
            // True only when both hold: the context is one of the app's screens, and the name
            // equals THEME exactly, including case.
            return context instanceof AndromoActivity && THEME.equals(themeName);
        }
    }
}
