/*
 * Shows the dashboard. onCreate fills the list from the title array and registers this activity as
 * the click handler. onItemClick maps the tapped position to the class at the same index of
 * SCREENS. The other overrides give the base class fixed answers: a top-level screen with a
 * toolbar, no parent and no custom window color.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title, and a tap opens one. The last entry is the
 * store link.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    /** The screens in list order; null marks the store link. */
    private static final Class<?>[] SCREENS = {
            Audio164079.class, Audio164086.class, Audio164089.class, AndromoAboutActivity.class, null
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes SCREENS directly, so the title array and SCREENS must list their
        // entries in the same order. A null entry runs the store link through Market116106 instead
        // of starting an activity.
        if (SCREENS[position] != null) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market116106().runIntent(this);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }
}
