package com.lanvaria.air152951;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Opened by the splash. Both tabs show ChannelActivity: one with every channel, one with the
 * favourites only.
 */
public class TabActivity extends android.app.TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("all").setIndicator("All channels")
                .setContent(new Intent(this, ChannelActivity.class)));
        // CLEAR_TOP recreates the list each time the tab is opened, so it shows the current
        // favourites.
        tabHost.addTab(tabHost.newTabSpec("fav").setIndicator("Favourites")
                .setContent(new Intent(this, ChannelActivity.class).putExtra("fav", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
    }
}
