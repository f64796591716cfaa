/*
 * Builds its menu at runtime from the manifest. Every declared activity except this one becomes a
 * row titled by its label, and the parallel screens list keeps the class names, so a tap on row n
 * starts the class at index n.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the playlist screens by their titles; a tap opens that screen. It is the
 * parent the screens navigate up to.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled in the same order as the adapter's titles, which makes a row position a valid index
     * here.
     */
    private final List<String> screens = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                // Skips this class, so the menu never lists itself.
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity.name);
                    titles.add(activity.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this case is treated as impossible and
            // ends in a crash.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An explicit intent by class name, so no screen needs an intent filter.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
