package com.lanvaria.air152951;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import channelserver.ChannelServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

/** Resets the app's static state, which outlives a test, and holds what the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void resetApp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Channel.setChannels(new ArrayList<Channel>());
        Channel.setPlayingFav(false);
        MainActivity.count = 0;
        MyService1KGD.isPlaying = false;
        MyService1KGD.mMediaPlayer = null;
        MyObservable.getInstance().deleteObservers();
        MyFCMObservable.getInstance().deleteObservers();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Every stream is live for an hour and takes a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 1000));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Serves the body as the channel list, the app reaching it through the proxy setting. */
    protected HttpServer serve(String body) throws Exception {
        Path list = Files.createTempFile("list", ".json");
        Files.write(list, body.getBytes(StandardCharsets.UTF_8));
        server = ChannelServer.start(0, list);
        ChannelServer.useAsProxy(server);
        return server;
    }

    /** Saves channels with ids 1, 2, ... as the splash does, and returns the app's list. */
    protected ArrayList<Channel> saveChannels(String... names) throws Exception {
        JSONArray saved = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            saved.put(new Channel(i + 1, names[i], "http://streams.example/" + (i + 1)).getJson());
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("allChannel", saved.toString()).commit();
        return Channel.getChannels(app);
    }

    protected String savedList() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("allChannel", "");
    }

    protected String favourites() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("fav", "");
    }

    protected static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The drawable resource an image view shows. */
    protected static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    protected android.app.Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The notification's views as the system shows them. */
    protected View notificationView(int id) {
        return notification(id).bigContentView.apply(app, new FrameLayout(app));
    }
}
