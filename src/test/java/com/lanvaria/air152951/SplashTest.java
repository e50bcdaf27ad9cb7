/*
 * Drives MainActivity, the splash, under Robolectric with a local channel server or none, and
 * checks which list ends up in Channel and in storage and that TabActivity opens. Each test serves
 * a reply or a silent socket, launches, then lets time pass through Start.waitForStart or idle
 * before reading Channel.getChannels(app).
 */
package com.lanvaria.air152951;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class SplashTest extends AppTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Serves the same data file the start command uses; its list has the four channels the next
     * test counts.
     */
    private void serveStandInList() throws Exception {
        serve(new String(Files.readAllBytes(Paths.get("stubs/channels.json")), StandardCharsets.UTF_8));
    }

    /**
     * Fails unless the splash starts an activity within the given seconds, polled in 100 ms steps,
     * and that activity is TabActivity.
     */
    private static void assertOpensTabs(MainActivity splash, int seconds) throws Exception {
        Intent next = Start.waitForStart(splash, seconds);
        assertNotNull("no activity opened", next);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withNothingSavedAndNoServerTheDefaultListIsSavedAndTabsOpen() throws Exception {
        // Starting the server and stopping it at once leaves nothing to answer, so the splash must
        // fall back to its built-in list of 17 channels.
        serve("[]").stop(0);
        assertOpensTabs(launch(), 4);
        assertEquals(17, Channel.getChannels(app).size());
        assertEquals("FM Gold", Channel.getChannels(app).get(0).getChannelName());
        assertTrue(savedList().contains("North Eastern Service"));
    }

    @Test
    public void aSavedListOpensTabsAfterTwoSecondsWithoutFetching() throws Exception {
        saveChannels("Saved One", "Saved Two");
        Channel.setChannels(new ArrayList<Channel>());
        serveStandInList();
        MainActivity splash = launch();
        // Nothing starts in the first second but something does within two more, which pins the
        // splash delay for a saved list at about two seconds.
        assertNull(Start.waitForStart(splash, 1));
        assertOpensTabs(splash, 2);
        // Gives any background fetch time to finish; the list still holding the two saved channels
        // shows that none replaced it.
        Thread.sleep(500);
        idle(500);
        assertEquals(2, Channel.getChannels(app).size());
        assertEquals("Saved Two", Channel.getChannels(app).get(1).getChannelName());
    }

    @Test
    public void theListFromTheServerIsSavedAndReadOnTheNextStart() throws Exception {
        serveStandInList();
        assertOpensTabs(launch(), 4);
        assertEquals(4, Channel.getChannels(app).size());
        assertEquals("City News", Channel.getChannels(app).get(1).getChannelName());
        assertTrue(savedList().contains("\"channelName\":\"Evening Classics\""));

        // With the server gone, the second launch can only read the list the first launch saved.
        stopServer();
        // Clears the static count the first launch left set, so the relaunch starts as a fresh
        // splash would.
        MainActivity.count = 0;
        Channel.setChannels(new ArrayList<Channel>());
        assertOpensTabs(launch(), 3);
        assertEquals(4, Channel.getChannels(app).size());
        assertEquals(104, Channel.getChannels(app).get(3).getId());
    }

    @Test
    public void anEmptyArrayOrABadReplyFallsBackToTheDefaultList() throws Exception {
        for (String reply : new String[]{"[]", "<html>not json</html>"}) {
            // Each reply starts from a reset app, so the list saved on the first pass can't feed
            // the second.
            resetApp();
            serve(reply);
            assertOpensTabs(launch(), 4);
            assertEquals(reply, 17, Channel.getChannels(app).size());
            stopServer();
        }
    }

    @Test
    public void aServerThatSaysNothingForFiveSecondsFallsBackToTheDefaultList() throws Exception {
        // The socket never accepts, so a request sent through it as a proxy gets no reply; port 0
        // picks a free port.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
            MainActivity splash = launch();
            // At 4.9 s the list is still empty, and 100 ms later the five-second limit has passed
            // and the 17 defaults load.
            idle(4900);
            assertEquals(0, Channel.getChannels(app).size());
            idle(100);
            assertOpensTabs(splash, 1);
            assertEquals(17, Channel.getChannels(app).size());
        }
    }

    @Test
    public void aLaunchAfterAnEarlierSplashEndedShowsTheSplash() throws Exception {
        saveChannels("One");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // A second splash while the first one runs closes at once.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(second.get().isFinishing());
        second.destroy();
        // Ending the first splash must free the way for the next launch, which then does not
        // finish at once.
        first.pause().stop().destroy();

        MainActivity again = launch();
        assertFalse(again.isFinishing());
        assertOpensTabs(again, 3);
    }
}
