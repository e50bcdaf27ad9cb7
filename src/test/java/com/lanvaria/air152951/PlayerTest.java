/*
 * Tests the station player from end to end: a tap in ChannelActivity starts PlayActivity and asks
 * MyService1KGD to play, and the tests check the player screen, the notification with id 7 and the
 * service's media session together. Started-service intents are only queued under Robolectric, so
 * deliverStarted hands each one to a single service controller, creating the service for the first
 * intent and reusing it afterwards, much as Android keeps one running instance. Tests call
 * deliverStarted after each click that goes to the service, and they idle past the players'
 * one-second preparation before checking playback. field reads private state such as the session,
 * its metadata and its callback by reflection, because Robolectric's session controller does not
 * expose them.
 */
package com.lanvaria.air152951;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

public class PlayerTest extends AppTest {

    /**
     * Created by the first delivered start and then kept, so each later command reaches the same
     * service with the same session.
     */
    private ServiceController<MyService1KGD> service;
    /**
     * Increased before each delivery, so start ids run 1, 2, 3, ... as Android's do.
     */
    private int startId;
    /**
     * Set by playFromRow and openWithChannel, and read by button and shown.
     */
    private PlayActivity player;

    /** Taps a row of the channel list, opens the player it starts and delivers the service start. */
    private void playFromRow(int position) throws Exception {
        // A new list reads the channels that the test has just saved.
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        ListView list = (ListView) channels.findViewById(R.id.listView);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // Opens the PlayActivity intent that the tap started.
        player = (PlayActivity) Start.open(shadowOf(channels).getNextStartedActivity());
        deliverStarted();
        // Waits past the one-second stream preparation so the player and notification show
        // playback.
        idle(1500);
    }

    /** Hands MyService1KGD each start the app asked for, as Android does. */
    private void deliverStarted() {
        Intent intent;
        // Drains every queued start, including those queued while earlier ones were handled, and
        // stops when none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MyService1KGD.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** A private field, looked up from the object's class upwards. */
    private static Object field(Object owner, String name) throws Exception {
        // The loop has no condition: it ends either by returning the field or by rethrowing once
        // Object has been searched too.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // Only the class at the top of the chain rethrows; every other class goes on to
                // its superclass.
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private MediaSessionCompat session() throws Exception {
        return (MediaSessionCompat) field(service.get(), "mMediaSession");
    }

    /** What the service last set as the session's metadata; Robolectric's controller never sees it. */
    private MediaMetadataCompat metadata() throws Exception {
        // Two reflective hops: the compat session's implementation, and then the metadata it
        // keeps.
        return (MediaMetadataCompat) field(field(session(), "mImpl"), "mMetadata");
    }

    private String shown(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedRowPlaysInTheServiceWithNotificationAndSession() throws Exception {
        saveChannels("One", "Two", "Three");
        // Row 1 is "Two", so each place that shows the channel should name Two.
        playFromRow(1);
        assertTrue(MyService1KGD.isPlaying);
        assertTrue(MyService1KGD.mMediaPlayer.isPlaying());
        assertEquals(7, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Two", ((TextView) notificationView(7).findViewById(R.id.nowplay)).getText().toString());
        assertEquals("Two", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getController().getPlaybackState().getState());
        assertEquals("Two", shown(R.id.channelNameText));
        assertEquals(R.drawable.ic_pause, image(player.findViewById(R.id.playButton)));
    }

    /** The callback through which Android hands the session its transport controls and media buttons. */
    private MediaSession.Callback sessionCallback() throws Exception {
        // Two hops: the holder inside the framework session, and then the callback it wraps.
        return (MediaSession.Callback) field(field(session().getMediaSession(), "mCallback"), "mCallback");
    }

    private View button(int id) {
        return player.findViewById(id);
    }

    @Test
    public void pauseAndPlayFromThePlayerAndTheNotification() throws Exception {
        saveChannels("One", "Two");
        playFromRow(0);
        // Kept so the last assertion can check that no later command made a new session.
        MediaSessionCompat first = session();
        // deliverStarted then runs whatever service start this click queued, before the state is
        // checked.
        button(R.id.playButton).performClick();
        deliverStarted();
        assertFalse(MyService1KGD.isPlaying);
        assertNull(MyService1KGD.mMediaPlayer);
        assertEquals(R.drawable.ic_play, image(button(R.id.playButton)));
        assertEquals(View.GONE, notificationView(7).findViewById(R.id.pause).getVisibility());

        // The notification's views are inflated again for each click, so every check sees the
        // buttons as they are at that moment.
        notificationView(7).findViewById(R.id.play).performClick();
        deliverStarted();
        idle(1500);
        assertTrue(MyService1KGD.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, image(button(R.id.playButton)));

        notificationView(7).findViewById(R.id.pause).performClick();
        deliverStarted();
        assertFalse(MyService1KGD.isPlaying);
        assertEquals(R.drawable.ic_play, image(button(R.id.playButton)));

        button(R.id.playButton).performClick();
        deliverStarted();
        assertTrue(MyService1KGD.isPlaying);
        // Every command goes to the one session that the service made.
        assertSame(first, session());
    }

    /** Opens the player with a channel id, as for the local player. */
    private ActivityController<PlayActivity> openWithChannel(int channelId) {
        // The intent carries a channel id and no service start, so this is the player's own local
        // playback.
        ActivityController<PlayActivity> screen = Robolectric.buildActivity(PlayActivity.class,
                new Intent(app, PlayActivity.class).putExtra("channelId", channelId)).setup();
        player = screen.get();
        idle(1500);
        return screen;
    }

    @Test
    public void aKnownChannelIdPlaysInThePlayerItselfAndStopsAtTheEndsOfTheList() throws Exception {
        saveChannels("One", "Two");
        Channel.setCurrentChannel(1, app);
        ActivityController<PlayActivity> screen = openWithChannel(1);
        // The player is still open, which means it accepted the channel id.
        assertFalse(player.isFinishing());
        // The player's own MediaPlayer, separate from MyService1KGD.mMediaPlayer.
        MediaPlayer local = (MediaPlayer) field(player, "mMediaPlayer");
        assertTrue(local.isPlaying());
        // The slider starts at its top: full volume.
        assertEquals(1f, shadowOf(local).getLeftVolume(), 0f);
        // Previous here shows One, the first of the two channels.
        button(R.id.previousButton).performClick();
        assertEquals("One", shown(R.id.channelNameText));
        // Runs the full teardown so that the checks below can see that the observers were removed.
        screen.pause().stop().destroy();
        // A closed player no longer hears the service or push messages.
        assertEquals(0, MyObservable.getInstance().countObservers());
        assertEquals(0, MyFCMObservable.getInstance().countObservers());

        // Opened with id 2, next still shows Two, the last channel, so it stops at that end too.
        openWithChannel(2);
        button(R.id.nextButton).performClick();
        assertEquals("Two", shown(R.id.channelNameText));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() throws Exception {
        saveChannels("One", "Two", "Three");
        playFromRow(0);
        // On the first row the previous button is greyed out and has no listener, and the
        // notification shows the black disabled icon.
        assertEquals(R.drawable.ic_previous_disabled, image(button(R.id.previousButton)));
        assertFalse(button(R.id.previousButton).hasOnClickListeners());
        assertEquals(R.drawable.ic_previous_disabled_black, image(notificationView(7).findViewById(R.id.prev)));

        // Next moves to Two, which enables previous again.
        button(R.id.nextButton).performClick();
        deliverStarted();
        assertEquals("Two", shown(R.id.channelNameText));
        assertEquals(R.drawable.ic_previous, image(button(R.id.previousButton)));
        assertEquals("Two", ((TextView) notificationView(7).findViewById(R.id.nowplay)).getText().toString());

        // Next from the notification reaches Three, the last channel, so next is disabled in both
        // the player and the notification.
        notificationView(7).findViewById(R.id.next).performClick();
        deliverStarted();
        assertEquals("Three", shown(R.id.channelNameText));
        assertEquals(R.drawable.ic_next_disabled, image(button(R.id.nextButton)));
        assertEquals(R.drawable.ic_next_disabled_black, image(notificationView(7).findViewById(R.id.next)));
        // The mask keeps only the two skip bits; at the end of the list only skip-to-previous
        // should be offered.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS,
                session().getController().getPlaybackState().getActions() & (PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        // A skip through the session callback updates the player and the session metadata without
        // any service start to deliver.
        sessionCallback().onSkipToPrevious();
        assertEquals("Two", shown(R.id.channelNameText));
        assertEquals("Two", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        button(R.id.previousButton).performClick();
        deliverStarted();
        assertEquals("One", Channel.getCurrentChannel(app).getChannelName());
    }

    @Test
    public void theSliderSetsTheMusicVolume() throws Exception {
        saveChannels("One");
        playFromRow(0);
        ((SeekBar) button(R.id.seekBar)).setProgress(4);
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void thePlayerShowsLoadingPlayingAndErrorsAndRestoresThemOnResume() throws Exception {
        saveChannels("One", "Two");
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        ((ListView) channels.findViewById(R.id.listView)).performItemClick(null, 0, 1);
        player = (PlayActivity) Start.open(shadowOf(channels).getNextStartedActivity());
        deliverStarted();
        // At 600 ms the one-second preparation is still running, so the buffering layout is
        // visible; 500 ms later, at 1100 ms, it has finished.
        idle(600);
        assertEquals(View.VISIBLE, button(R.id.bufferingLayout).getVisibility());
        assertEquals(View.GONE, button(R.id.fabll).getVisibility());
        idle(500);
        assertEquals(View.GONE, button(R.id.bufferingLayout).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.fabll).getVisibility());

        // A fresh player, opened with no extras, must show the playing state that the service
        // already holds.
        PlayActivity reopened = (PlayActivity) Start.open(new Intent(app, PlayActivity.class));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.fabll).getVisibility());
        assertTrue(((AnimationDrawable) ((ImageView) reopened.findViewById(R.id.fab)).getDrawable()).isRunning());
        assertEquals(R.drawable.ic_pause, image(reopened.findViewById(R.id.playButton)));

        // The stream fails with no internet here: the banner says so and a tap closes it.
        shadowOf(MyService1KGD.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(MyService1KGD.isPlaying);
        // Waits for up to 100 rounds of 100 ms in real time, running the main looper each round,
        // until the error banner appears.
        for (int i = 0; i < 100 && button(R.id.error).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle(10);
        }
        assertEquals("No internet connectivity.", shown(R.id.errorText));
        // Tapping the banner hides it, and the play icon shows that playback has stopped.
        button(R.id.error).performClick();
        assertEquals(View.GONE, button(R.id.error).getVisibility());
        assertEquals(R.drawable.ic_play, image(button(R.id.playButton)));
    }

    @Test
    public void focusNoisyHeadphonesAndMediaButtonsStopAndPlay() throws Exception {
        saveChannels("One", "Two");
        playFromRow(0);
        // The listener that the service asked for focus with (kept in a static field).
        Field listener = MyService1KGD.class.getDeclaredField("onAudioFocusChangeListener");
        listener.setAccessible(true);
        AudioManager.OnAudioFocusChangeListener focus = (AudioManager.OnAudioFocusChangeListener) listener.get(null);
        // Losing focus pauses the service, and regaining it resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(MyService1KGD.isPlaying);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MyService1KGD.isPlaying);

        // The short idle lets the broadcast reach the receiver registered for
        // ACTION_AUDIO_BECOMING_NOISY.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        assertFalse(MyService1KGD.isPlaying);

        // Android hands a media button to the playing session's callback.
        MediaSession.Callback session = sessionCallback();
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
            // Play then pause: after each key, isPlaying is true only for the play key.
            session.onMediaButtonEvent(mediaButton(key));
            assertEquals(key == KeyEvent.KEYCODE_MEDIA_PLAY, MyService1KGD.isPlaying);
        }
        // With no session to take it, MediaButtonReceiver hands it to the service.
        new MediaButtonReceiver().onReceive(app, mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService1KGD.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.getAction());
    }

    private static Intent mediaButton(int key) {
        // A key-down event inside ACTION_MEDIA_BUTTON, the form Android sends media buttons in.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void theNotificationsCloseButtonStopsPlaybackAndRemovesIt() throws Exception {
        saveChannels("One", "Two");
        playFromRow(0);
        // imageView6 is the notification's close button.
        notificationView(7).findViewById(R.id.imageView6).performClick();
        deliverStarted();
        assertFalse(MyService1KGD.isPlaying);
        assertNull(MyService1KGD.mMediaPlayer);
        // The notification is removed and the service stops itself, while the player shows the
        // play icon.
        assertNull(notification(7));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(R.drawable.ic_play, image(button(R.id.playButton)));
    }

    @Test
    public void thePlayersHeartTogglesTheFavourite() throws Exception {
        saveChannels("One", "Two");
        playFromRow(1);
        // Row 1 is id 2, so the player's heart saves the favourites string "2" and then clears it
        // again.
        View heart = button(R.id.favIconImageView);
        heart.performClick();
        assertEquals("2", favourites());
        assertEquals(R.drawable.heart_pressed, image(heart));
        heart.performClick();
        assertEquals("", favourites());
        assertEquals(R.drawable.heart_unpressed, image(heart));
    }

    @Test
    public void theLinksOpenTheirPagesInWebviewActivity() throws Exception {
        saveChannels("One");
        playFromRow(0);
        // Facebook is opened from the screen and Twitter from the action bar's custom view.
        button(R.id.facebookLink).performClick();
        player.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_twitter).performClick();
        // The latest start comes first.
        for (String page : new String[]{"https://twitter.com/AkashvaniAIR", "https://www.facebook.com/AkashvaniAIR/"}) {
            Intent link = shadowOf(player).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), link.getComponent().getClassName());
            assertEquals(page, link.getStringExtra("path"));
            // WebviewActivity's WebView is the only child of the content frame, so child 0 is the
            // page that was loaded.
            ViewGroup content = (ViewGroup) Start.open(link).findViewById(android.R.id.content);
            assertEquals(page, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
    }
}
