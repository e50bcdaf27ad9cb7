/*
 * Tests MusicService by calling its bound-service methods directly: bind creates the service with
 * Robolectric, takes the MusicBinder from onBind and returns the service it hands out. Radio calls
 * use the radio player and the notification with id 6, while song calls use mp, pos and the
 * notification with id 7. The players that AppTest's provider sets up need one second to prepare,
 * so the tests idle 1500 ms before they check that playback has started.
 */
package com.lanvaria.air152951;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.util.Arrays;
import java.util.List;

public class MusicServiceTest extends AppTest {

    /**
     * Kept so the last test can destroy the service and check that its player was released.
     */
    private ServiceController<MusicService> controller;

    /** The service as a bound caller in the app's package gets it. */
    private MusicService bind() {
        controller = Robolectric.buildService(MusicService.class).create();
        // onBind is called on the service itself; no ServiceConnection is involved.
        return ((MusicService.MusicBinder) controller.get().onBind(new Intent(app, MusicService.class))).getService();
    }

    private String shownName(int notificationId) {
        // Inflates the notification's big view as the system would and reads the name shown in it.
        return ((TextView) notificationView(notificationId).findViewById(R.id.musicname)).getText().toString();
    }

    @Test
    public void aBoundCallerPlaysPausesAndContinuesTheRadio() {
        MusicService music = bind();
        Bundle stream = new Bundle();
        stream.putString("musicurl", "http://streams.example/live");
        music.playradio(stream);
        // 1500 ms covers the one-second preparation, so the radio should be playing by now.
        idle(1500);
        assertTrue(music.radio.isPlaying());
        assertEquals(6, shadowOf(music).getLastForegroundNotificationId());
        assertEquals("Live radio", shownName(6));

        music.pausemusic();
        // Pausing drops the radio player entirely, so continueradio has to build and prepare a new
        // one, which is why the test idles again below.
        assertNull(music.radio);
        // A paused notification shows the play button and hides the pause button.
        assertEquals(View.VISIBLE, notificationView(6).findViewById(R.id.playbtn).getVisibility());
        assertEquals(View.GONE, notificationView(6).findViewById(R.id.pause).getVisibility());

        music.continueradio();
        idle(1500);
        assertTrue(music.radio.isPlaying());
        assertEquals(View.VISIBLE, notificationView(6).findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousSongStopAtTheEndsOfTheList() {
        MusicService music = bind();
        List<String> urls = Arrays.asList("http://songs.example/a", "http://songs.example/b", "http://songs.example/c");
        music.playSong(Arrays.asList("A", "B", "C"), urls, 0);
        idle(1500);
        assertTrue(music.mp.isPlaying());
        assertEquals(7, shadowOf(music).getLastForegroundNotificationId());

        // Three steps forward from position 0 in a three-song list must stop at 2, the last index;
        // the extra step changes nothing.
        music.nextsong();
        music.nextsong();
        music.nextsong();
        idle(1500);
        assertEquals(2, music.pos);
        assertEquals("C", shownName(7));
        assertTrue(music.mp.isPlaying());

        // Likewise, three steps back from 2 stop at 0.
        music.prevsong();
        music.prevsong();
        music.prevsong();
        idle(1500);
        assertEquals(0, music.pos);
        assertEquals("A", shownName(7));

        music.stopmusic();
        // Stopping drops the song player and takes the service out of the foreground.
        assertNull(music.mp);
        assertTrue(shadowOf(music).isForegroundStopped());
    }

    @Test
    public void aSongThatCannotBeOpenedAnEarlyPauseAndTheEndReleaseThePlayers() {
        // Players act as Android's do when called in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MusicService music = bind();
        // Setting this URL as a data source throws an IOException, so playSong must give up and
        // leave mp null.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("http://songs.example/gone")), new IOException());
        music.playSong(Arrays.asList("Gone"), Arrays.asList("http://songs.example/gone"), 0);
        assertNull(music.mp);

        Bundle stream = new Bundle();
        stream.putString("musicurl", "http://streams.example/live");
        music.playradio(stream);
        // The pause comes before the player has had time to prepare, since there is no idle
        // between the two calls.
        music.pausemusic();
        assertNull(music.radio);

        music.playSong(Arrays.asList("A"), Arrays.asList("http://songs.example/a"), 0);
        idle(1500);
        MediaPlayer song = music.mp;
        // Destroying the service must release the song player, which ShadowMediaPlayer shows as
        // the END state.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
    }
}
