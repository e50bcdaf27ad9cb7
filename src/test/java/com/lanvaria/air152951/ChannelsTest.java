/*
 * Tests the channel list as the two tabs of TabActivity show it: which channels each tab lists,
 * what a tap plays and how the heart button changes the saved favourites. Each test saves its
 * channels with AppTest.saveChannels (ids 1, 2, 3, ...) and starts from the empty preferences and
 * static state that AppTest resets. The helpers read the ListView's adapter and click rows through
 * it the way a user's tap would, so the tests see the same rows and ids that ChannelActivity's
 * listeners get.
 */
package com.lanvaria.air152951;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChannelsTest extends AppTest {

    /** The tab's list, as TabActivity shows it. */
    private ChannelActivity tab(String tag) throws Exception {
        // setup() runs the activity through create, start and resume, so both tabs exist before
        // one is opened.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Each call builds a new TabActivity and opens a new list, which is why the tests call tab
        // again after changing favourites instead of reusing an older list.
        return (ChannelActivity) Start.open(Start.tabIntent(tabs, tag));
    }

    private static ListView list(ChannelActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * Ends every name with ';', so an empty list gives "" and three rows give "One;Two;Three;".
     */
    private static String names(ChannelActivity activity) {
        ListAdapter rows = list(activity).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            names.append(((Channel) rows.getItem(i)).getChannelName()).append(';');
        }
        return names.toString();
    }

    private static void tapRow(ChannelActivity activity, int position) {
        ListView list = list(activity);
        // No row view is needed; the id comes from the adapter, so a filtered list reports the id
        // of the row actually shown at that position.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void theTabsListAllChannelsAndTheFavourites() throws Exception {
        saveChannels("One", "Two", "Three");
        assertEquals("One;Two;Three;", names(tab("all")));
        assertEquals("", names(tab("fav")));
        // Favourites are added by id as strings, 3 before 1, yet the tab lists One before Three,
        // so the favourites tab keeps the order of the saved list.
        Channel.setFavourite("3", tab("all"));
        Channel.setFavourite("1", tab("all"));
        assertEquals("One;Three;", names(tab("fav")));
    }

    @Test
    public void aTapInAFilteredListPlaysTheTappedChannel() throws Exception {
        saveChannels("News", "Folk", "Folk Classics");
        ChannelActivity all = tab("all");
        ((EditText) all.findViewById(R.id.search_editText)).setText("CLASS");
        assertEquals("Folk Classics;", names(all));
        // Position 0 is News in the full list; the assertions below check that the tap resolves to
        // the filtered row instead.
        tapRow(all, 0);

        assertEquals("Folk Classics", Channel.getCurrentChannel(app).getChannelName());
        Intent player = shadowOf(all).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("channelId", -1));
        Intent service = shadowOf(all).getNextStartedService();
        assertEquals(MyService1KGD.class.getName(), service.getComponent().getClassName());
        assertEquals(Constants.NOTIFY_PLAY, service.getAction());
    }

    @Test
    public void theHeartOnARowAddsAndRemovesAFavourite() throws Exception {
        saveChannels("One", "Two");
        ListView list = list(tab("all"));
        // Row 1 is "Two" with id 2, so a click on its heart should save the favourites string "2".
        View heart = list.getAdapter().getView(1, null, list).findViewById(R.id.favIconImageView);
        assertEquals(R.drawable.heart_unpressed, image(heart));
        heart.performClick();
        assertEquals("2", favourites());
        // The row is built again so that its icon reflects the favourite just saved.
        heart = list.getAdapter().getView(1, null, list).findViewById(R.id.favIconImageView);
        assertEquals(R.drawable.heart_pressed, image(heart));
        heart.performClick();
        assertEquals("", favourites());
    }

    @Test
    public void afterPlayingFromFavouritesNextAndPreviousStepThroughFavouritesOnly() throws Exception {
        saveChannels("One", "Two", "Three", "Four", "Five");
        ChannelActivity all = tab("all");
        Channel.setFavourite("2", all);
        Channel.setFavourite("4", all);
        Channel.setFavourite("5", all);
        // With favourites 2, 4 and 5 the favourites tab lists Two, Four and Five, so row 1 is
        // Four.
        tapRow(tab("fav"), 1);
        assertEquals("Four", Channel.getCurrentChannel(app).getChannelName());
        // Four to Five, then Five stays because it is the last favourite; two steps back go Five,
        // Four, Two, and a third stays on Two.
        Channel.next(app);
        assertEquals("Five", Channel.getCurrentChannel(app).getChannelName());
        Channel.next(app);
        assertEquals("Five", Channel.getCurrentChannel(app).getChannelName());
        Channel.prev(app);
        Channel.prev(app);
        assertEquals("Two", Channel.getCurrentChannel(app).getChannelName());
        Channel.prev(app);
        assertEquals("Two", Channel.getCurrentChannel(app).getChannelName());

        // Playing from the all-channels tab steps through every channel again.
        tapRow(all, 1);
        // Row 1 of the full list is Two, and next gives Three, which is not a favourite.
        Channel.next(app);
        assertEquals("Three", Channel.getCurrentChannel(app).getChannelName());
    }
}
