package com.lanvaria.air152951;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import channelserver.ChannelServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start command. Robolectric is the phone here: this starts the stand-in channel server,
 * launches MainActivity as the launcher does, lets time pass, opens each activity the app starts
 * (a tab's activity too, which Robolectric's TabHost never launches) and prints what the screen
 * shows.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        try {
            ChannelServer.useAsProxy(ChannelServer.start(0, Paths.get("stubs/channels.json")));
        } catch (IOException e) {
            System.out.println("The stand-in channel server is down: " + e.getMessage());
        }
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Creates, starts and resumes the activity that an intent names, as Android does. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent of a tab's content. */
    public static Intent tabIntent(android.app.TabActivity tabs, String tag) {
        return Shadow.<ShadowTabSpec>extract(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    /**
     * Lets time pass, on the main looper and for the app's own threads alike, until the activity
     * starts another one; null when it starts none within the given seconds.
     */
    public static Intent waitForStart(Activity activity, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {

        @Test
        public void launch() throws Exception {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("Screen: MainActivity");
            Intent next;
            while (!(screen instanceof TabActivity) && (next = waitForStart(screen, 10)) != null) {
                screen = open(next);
                System.out.println("Screen: " + screen.getClass().getSimpleName());
            }
            if (!(screen instanceof TabActivity)) {
                throw new AssertionError("The splash opened no TabActivity");
            }
            for (String tag : new String[]{"all", "fav"}) {
                Activity tab = open(tabIntent((TabActivity) screen, tag));
                ListView list = (ListView) tab.findViewById(R.id.listView);
                ListAdapter rows = list.getAdapter();
                System.out.println("Tab \"" + tag + "\": " + tab.getClass().getSimpleName() + ", " + rows.getCount() + " channels");
                for (int i = 0; i < rows.getCount(); i++) {
                    TextView name = (TextView) rows.getView(i, null, list).findViewById(R.id.channelNameText);
                    System.out.println("  " + name.getText());
                }
            }
        }
    }
}
