/*
 * Tests push messages from arrival to display: receive builds a Firebase data message and hands it
 * to a newly created MyFirebaseMessagingService. The tests then check the saved Notification, the
 * posted system notification, the banner on PlayActivity and the alert that the banner opens.
 * Expiry dates come from day, which formats a date relative to today, so a message dated today is
 * kept and one dated yesterday is dropped. The image test serves a real PNG from a local HTTP
 * server so that the alert has a picture to fetch.
 */
package com.lanvaria.air152951;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PushTest extends AppTest {

    /** A data message as the Firebase SDK hands it to the app. */
    private void receive(int id, String message, String imageUrl, String expiryDate) {
        // Carries the four data keys the service reads: id, message, img_url and expiry_date.
        RemoteMessage remoteMessage = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", Integer.toString(id)).addData("message", message)
                .addData("img_url", imageUrl).addData("expiry_date", expiryDate).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(remoteMessage);
    }

    /**
     * Uses the default time zone and gives yyyy-MM-dd: day(0) is today, day(-1) is yesterday.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private PlayActivity openPlayer() throws Exception {
        return (PlayActivity) Start.open(new Intent(app, PlayActivity.class));
    }

    @Test
    public void aMessageIsSavedNotifiedAndShownOnThePlayerUntilItsAlertClearsIt() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/background.png"));
        // Listens on loopback at port 0, so the system picks a free port, which the test reads
        // back when it builds the image URL.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/offer.png", exchange -> {
            // Answers 200 with the exact length and writes the whole file, whatever the request.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        // The finally block stops the image server even when an assertion fails.
        try {
            saveChannels("One", "Two");
            Channel.setCurrentChannel(1, app);
            // The player is open before the message arrives, so its banner must appear without the
            // player being reopened.
            PlayActivity player = openPlayer();
            receive(42, "Concert tonight", "http://127.0.0.1:" + images.getAddress().getPort() + "/offer.png", day(0));

            assertEquals("Concert tonight", Notification.getSavedNotification(app).getMessage());
            android.app.Notification posted = notification(42);
            assertEquals("Concert tonight", posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
            // The posted notification's tap intent opens MainActivity.
            assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
            View banner = player.findViewById(R.id.notificationSummary);
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals("Concert tonight", ((TextView) player.findViewById(R.id.notificationText)).getText().toString());

            // Tapping the banner opens the alert, hides the banner and clears the saved message,
            // as the assertions below check.
            banner.performClick();
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals("Concert tonight", ((TextView) alert.findViewById(R.id.notificationMessage)).getText().toString());
            ImageView image = (ImageView) alert.findViewById(R.id.notificationImage);
            // The picture comes over HTTP, so the test waits for up to 100 rounds of 50 ms,
            // running the looper each round, until the image view has a drawable.
            for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
                Thread.sleep(50);
                idle(10);
            }
            assertNotNull("the image was not fetched", image.getDrawable());
            assertEquals(View.GONE, banner.getVisibility());
            assertNull(Notification.getSavedNotification(app));
            alert.findViewById(R.id.dismiss).performClick();
            assertFalse(alert.isShowing());
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void anExpiredMessageIsDroppedAndASavedOneShowsUntilItsDayEnds() throws Exception {
        saveChannels("One");
        Channel.setCurrentChannel(1, app);
        // Dated yesterday, the message is neither saved nor posted.
        receive(7, "Yesterday's news", "", day(-1));
        assertNull(Notification.getSavedNotification(app));
        assertNull(notification(7));

        // Saved directly rather than through the service, to check how the player treats a stored
        // message.
        Notification.saveNotification(new Notification(8, "Today only", "", day(0)), app);
        assertEquals(View.VISIBLE, openPlayer().findViewById(R.id.notificationSummary).getVisibility());
        // A stored message that ended yesterday is hidden and also removed from the "saveNoti"
        // preferences.
        Notification.saveNotification(new Notification(9, "Ended yesterday", "", day(-1)), app);
        assertEquals(View.GONE, openPlayer().findViewById(R.id.notificationSummary).getVisibility());
        assertFalse(app.getSharedPreferences("saveNoti", 0).contains("notification"));
    }
}
