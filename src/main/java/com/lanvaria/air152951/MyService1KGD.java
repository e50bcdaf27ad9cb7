/*
 * Plays the current Channel's stream in a started service, driven both by intent actions from the
 * notification buttons and by MediaSessionCompat transport callbacks, and both routes end in the
 * same play, stop, next and previous methods. play() builds a fresh MediaPlayer, prepares it
 * asynchronously, registers a becoming-noisy receiver, and posts session metadata, a PLAYING state
 * and a rebuilt foreground notification. stop() releases the player and reverses those steps.
 * Static fields (player, isPlaying, isWaitingFocus, audio manager, focus listener) carry state
 * across commands and focus callbacks. Progress and error states go out as Constants codes through
 * MyObservable, and onUnbind and onDestroy release the player and session.
 */
package com.lanvaria.air152951;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service, not bound, that plays the current Channel's stream. It keeps one foreground
 * notification with id 7 and mirrors the play state to a MediaSessionCompat and to MyObservable
 * events. Commands arrive as intents whose action is one of the "com.lanvaria.air152951.*"
 * strings.
 */
public class MyService1KGD extends Service {

    /**
     * Null whenever nothing is loaded; play() replaces it on every call after releasing the old
     * instance, so the service holds at most one player.
     */
    public static MediaPlayer mMediaPlayer;
    private RemoteViews simpleView;
    /**
     * True from play() until stop(). The focus listener and setListeners read it to decide whether
     * to stop and which of the play/pause buttons to show.
     */
    public static boolean isPlaying = false;
    /**
     * Set when focus is denied, or lost while playing; the next AUDIOFOCUS_GAIN callback then
     * calls play() to resume.
     */
    private static boolean isWaitingFocus;
    /**
     * Created once and kept static so requestAudioFocus and abandonAudioFocus always receive the
     * same listener instance.
     */
    private static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;

    private MediaSessionCompat mMediaSession;


    private static AudioManager audioManager;
    private Context context;

    /**
     * Registered in play() for ACTION_AUDIO_BECOMING_NOISY, which the system sends for example
     * when headphones are unplugged; it gives up focus so the listener cannot restart playback.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause the playback
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            stop();
        }
    };


    /**
     * Also the teardown path that onStartCommand calls for a null intent and for NOTIFY_DELETE.
     * All steps after releasing the player sit in one try block, so an exception (for example a
     * session that was never created) silently skips the rest of that block. Returning false means
     * onRebind will not be called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("POS", "on unbind");
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = null;
        isPlaying = false;
        try {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(7);
            mMediaSession.setActive(false);
            mMediaSession.release();
        } catch (Exception e) {

        }
        stopForeground(true);
        stopSelf();
        stopSelfResult(0);
        return false;
    }

    /**
     * Same release sequence as onUnbind, with the noisy receiver also unregistered.
     */
    @Override
    public void onDestroy() {
        Log.e("POS", "ondestroy");
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = null;
        isPlaying = false;
        try {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(7);
            mMediaSession.setActive(false);
            mMediaSession.release();
            // Last, as it throws when play() never registered it.
            unregisterReceiver(noisyReceiver);
        } catch (Exception e) {

        }
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On every command it stores the application context, lazily creates the audio manager, focus
     * listener and media session, re-installs the session callback, and lets MediaButtonReceiver
     * dispatch any media button event before acting on the action. A null intent, which the system
     * delivers when it restarts a START_STICKY service, tears everything down and returns
     * START_NOT_STICKY so no further restart follows.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.e("POS", "On start command");
        context = getApplicationContext();
        if (intent == null) {
            onUnbind(intent);
            return START_NOT_STICKY;
        }

        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (onAudioFocusChangeListener == null)
            onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // A ducking loss is ignored and playback continues. A transient or permanent
                    // loss while playing stops the stream and marks it as waiting, so a later GAIN
                    // starts it again.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (isWaitingFocus)
                                play();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (isPlaying) {
                                stop();
                                isWaitingFocus = true;
                            }
                            break;
                    }
                }
            };

        // The session callbacks map transport controls onto the same methods as the intent actions
        // below. The service makes one session and keeps it for every command.
        if (mMediaSession == null)
            mMediaSession = new MediaSessionCompat(context, "mediaSession");

        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                stop();
            }

            @Override
            public void onStop() {
                stop();
            }

            @Override
            public void onSkipToNext() {
                next();
            }

            @Override
            public void onSkipToPrevious() {
                previous();
            }

        });
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The flags let the session accept media buttons and transport controls; handleIntent
        // forwards the KeyEvent of an ACTION_MEDIA_BUTTON intent to the callback above and does
        // nothing for other intents.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);

        // Actions not listed here have no effect, and START_STICKY is still returned.
        switch (intent.getAction()) {
            case Constants.NOTIFY_PLAY:

                // If the player is already playing, then stop it first
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    stop();
                }

                // On GRANTED playback starts at once; on FAILED only isWaitingFocus is set, so
                // playback starts on the next GAIN callback.
                int result = audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    play();
                } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    isWaitingFocus = true;
                }
                break;
            case Constants.NOTIFY_PAUSE:
                // Focus is abandoned before stopping, so the listener gets no later focus changes
                // that could resume playback on its own.
                audioManager.abandonAudioFocus(onAudioFocusChangeListener);
                stop();
                break;
            case Constants.NOTIFY_NEXT:
                next();
                break;
            case Constants.NOTIFY_PREVIOUS:
                Log.e("POS", "Notify prevoius");
                previous();
                break;
            case Constants.NOTIFY_DELETE:
                // The close button: stop playback, then tear down as for a null intent.
                stop();
                onUnbind(intent);
                break;
        }

        return START_STICKY;
    }

    /**
     * Builds the custom RemoteViews notification and posts it through startForeground with id 7,
     * so each call replaces the previous notification instead of adding one. Its delete intent
     * sends NOTIFY_PAUSE to this service. If the current channel lookup throws, the title falls
     * back to "Live Radio". It is called from play(), and from stop() only when a player existed.
     */
    private void fireNotification() {

        Intent pauseIntent = new Intent(context, MyService1KGD.class);
        pauseIntent.setAction(Constants.NOTIFY_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getService(context, 0, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        simpleView = new RemoteViews(getPackageName(), R.layout.cus_not);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("AIR World Service")
                .setAutoCancel(true)
                .setDeleteIntent(pausePendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        android.app.Notification notification = builder.build();
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

        // The same RemoteViews instance serves as both the collapsed and expanded layout, so the
        // text set below appears in both.
        notification.bigContentView = simpleView;

        notification.contentView = simpleView;
        String s;
        try {
            s = Channel.getCurrentChannel(this).getChannelName();
        } catch (Exception e) {
            e.printStackTrace();
            s = "Live Radio";
        }

        notification.bigContentView.setTextViewText(R.id.nowplay, s);
        notification.bigContentView.setTextViewText(R.id.musicname, "All India Radio");

        // The buttons are wired into simpleView before startForeground, so the posted notification
        // already carries them.
        setListeners(simpleView, context);

        startForeground(7, notification);
    }

    /**
     * Wires the close, play and pause buttons, shows only one of play and pause according to
     * isPlaying, and disables prev or next at the ends of the active list (favourites when
     * Channel.isPlayingFav()). The ends are found by == identity, so this depends on
     * getCurrentChannel returning the same object that the list holds. Example: with three
     * channels and the first one current, prev gets the disabled icon and a null click intent
     * while next stays active; a one-channel list disables both.
     */
    private void setListeners(RemoteViews view, Context context) {
        Log.e("POS", "setListeners--");

        Intent delete = new Intent(context, MyService1KGD.class);
        delete.setAction(Constants.NOTIFY_DELETE);
        Intent previous = new Intent(context, MyService1KGD.class);
        previous.setAction(Constants.NOTIFY_PREVIOUS);
        Intent pause = new Intent(context, MyService1KGD.class);
        pause.setAction(Constants.NOTIFY_PAUSE);
        Intent play = new Intent(context, MyService1KGD.class);
        play.setAction(Constants.NOTIFY_PLAY);
        Intent next = new Intent(context, MyService1KGD.class);
        next.setAction(Constants.NOTIFY_NEXT);
        // Every PendingIntent uses request code 0, but each Intent has its own action, so
        // FLAG_UPDATE_CURRENT keeps a separate PendingIntent per button.
        view.setOnClickPendingIntent(R.id.imageView6, PendingIntent.getService(context, 0, delete, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.pause, PendingIntent.getService(context, 0, pause, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, 0, play, PendingIntent.FLAG_UPDATE_CURRENT));
        if (isPlaying) {
            view.setViewVisibility(R.id.pause, View.VISIBLE);
            view.setViewVisibility(R.id.play, View.GONE);
        } else {
            view.setViewVisibility(R.id.pause, View.GONE);
            view.setViewVisibility(R.id.play, View.VISIBLE);
        }

        ArrayList<Channel> channels;
        if (Channel.isPlayingFav())
            channels = Channel.getFavouriteChannels(this);
        else
            channels = Channel.getChannels(this);


        if (Channel.getCurrentChannel(this) == channels.get(0)) {
            view.setImageViewResource(R.id.prev, R.drawable.ic_previous_disabled_black);
            view.setOnClickPendingIntent(R.id.prev, null);
        } else {
            view.setImageViewResource(R.id.prev, R.drawable.ic_previous_black);
            view.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(this, 0, previous, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (Channel.getCurrentChannel(this) == channels.get(channels.size() - 1)) {
            view.setImageViewResource(R.id.next, R.drawable.ic_next_disabled_black);
            view.setOnClickPendingIntent(R.id.next, null);
        } else {
            view.setImageViewResource(R.id.next, R.drawable.ic_next_black);
            view.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, next, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }


    /**
     * Starts a new stream for the current channel. The player is only prepared here; start()
     * happens in onPrepared, yet isPlaying, the notification and the PLAYING session state are set
     * right away. Any exception, for example from setDataSource, is logged and the remaining steps
     * are skipped.
     */
    private void play() {
        try {

            Log.e("loading service", "loading service");

            // Posted 500 ms later on this thread's looper, so it arrives after the NOTIFY_PLAY and
            // NOTIFY_CLOSE_ERROR events sent synchronously at the end of this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyObservable.getInstance().changeMe(Constants.NOTIFY_LOADING);
                }
            }, 500);


            isWaitingFocus = false;
            mMediaSession.setActive(true);
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registered on every call to play(); stop() unregisters it only when a player
            // existed, and onDestroy also unregisters it.
            registerReceiver(noisyReceiver, filter);

            // Releases any leftover player so that only one holds the audio output. next() and
            // previous() have usually released it already through stop().
            if (mMediaPlayer != null)
                mMediaPlayer.release();

            mMediaPlayer = new MediaPlayer();
            // Pass the wake mode
            mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setDataSource(Channel.getCurrentChannel(this).getChannelStream());

            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Channel.getCurrentChannel(this).getChannelName());
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);
            Bitmap resizedBitmap = bitmap;

            // Crop the background to a centered square for the session artwork
            if (bitmap.getWidth() >= bitmap.getHeight()) {
                resizedBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());

            } else {
                resizedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());

            }

            metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getResources().getString(R.string.app_name));
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resizedBitmap);
            mMediaSession.setMetadata(metadata.build());


            // Prepare the player
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The prepared and error listeners are attached just after this call. MediaPlayer
            // delivers those callbacks through the looper of the thread that created it, so they
            // are in place once this method returns.
            mMediaPlayer.prepareAsync();


            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The null check covers stop() having cleared the field before preparation
                    // finished.
                    MyObservable.getInstance().changeMe(Constants.NOTIFY_STOP_LOADING);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.start();
                        MyObservable.getInstance().changeMe(Constants.NOTIFY_ANIM_START);
                    }

                }
            });


            // A background task checks whether the host name resolves. If it does, the stream
            // itself failed (NOTIFY_STREAM_ERROR); if not, there is no network
            // (NOTIFY_INTERNET_ERROR) and polling starts. stop() runs at once, before the check
            // completes. Returning true marks the error as handled, so OnCompletion is not called.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... urls) {
                            return isInternetAvailable();
                        }

                        @Override
                        protected void onPostExecute(final Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                MyObservable.getInstance().changeMe(Constants.NOTIFY_STREAM_ERROR);
                            } else {
                                MyObservable.getInstance().changeMe(Constants.NOTIFY_INTERNET_ERROR);
                                // Poll until the connection is back, then clear the error
                                final Timer timer = new Timer();
                                // The first check runs after 5000 ms and then every 2000 ms. Once
                                // a lookup succeeds, NOTIFY_CLOSE_ERROR is sent and the timer is
                                // cancelled; playback is not restarted here. Exceptions while
                                // launching a check are swallowed, so the timer keeps running.
                                timer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            new AsyncTask<String, Void, Boolean>() {
                                                @Override
                                                protected Boolean doInBackground(String... urls) {
                                                    return isInternetAvailable();
                                                }
                                                @Override
                                                protected void onPostExecute(final Boolean result) {
                                                    super.onPostExecute(result);
                                                    if (result) {
                                                        MyObservable.getInstance().changeMe(Constants.NOTIFY_CLOSE_ERROR);
                                                        timer.cancel();
                                                    }
                                                }
                                            }.execute();
                                        } catch (Exception e) {
                                        }
                                    }
                                }, 5000, 2000);
                            }
                        }
                    }.execute();
                    stop();
                    return true;
                }
            });


            isPlaying = true;

            fireNotification();
            MyObservable.getInstance().changeMe(Constants.NOTIFY_PLAY);
            MyObservable.getInstance().changeMe(Constants.NOTIFY_CLOSE_ERROR);


            // PLAYING is published while the player is still preparing.
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);


        } catch (Exception e) {
            Log.e("PLAYER", "error: " + e.getMessage(), e);
        }

    }

    /**
     * Resolves a fixed host name, which blocks, so callers run it in doInBackground. It returns
     * false when the lookup throws and true otherwise.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = InetAddress.getByName("allindiaradio.gov.in");

            return !ipAddr.equals("");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Can be called when nothing is loaded. The release, notification, pause event and receiver
     * steps run only when a player exists; the PAUSED session state and the stop-loading and
     * close-error events are sent every time. stopForeground is never called here, so the service
     * stays in the foreground.
     */
    private void stop() {
        isPlaying = false;
        // If the media player is not null, then it may be
        // currently playing a sound.
        if (mMediaPlayer != null) {
            // Regardless of the current state of the media player,
            // release its resources because we no longer need it.
            mMediaPlayer.release();

            // Set the player to null, to release the sound card.
            mMediaPlayer = null;
            // isPlaying was cleared first, so the rebuilt notification shows the play button.
            fireNotification();
            MyObservable.getInstance().changeMe(Constants.NOTIFY_PAUSE);
            // When we stop playing the media, we also need to unregister
            // the noisy audio receiver.
            try {
                unregisterReceiver(
                        noisyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        MyObservable.getInstance().changeMe(Constants.NOTIFY_STOP_LOADING);
        MyObservable.getInstance().changeMe(Constants.NOTIFY_CLOSE_ERROR);

    }

    /**
     * The channel moves first so that play() picks up the new stream. The stop in between
     * publishes the paused state and event before the restart, and playback starts even if nothing
     * was playing before.
     */
    private void next() {
        Channel.next(this);

        if (mMediaPlayer != null && isPlaying)
            stop();

        play();
    }

    /**
     * Mirror of next(): steps back one channel and always starts playback.
     */
    private void previous() {
        Log.e("POS", "Service prevoius");
        Channel.prev(this);

        if (mMediaPlayer != null && isPlaying)
            stop();

        play();

    }


    /**
     * Publishes the state with an action mask set by the current channel's position in the active
     * list: the first channel gets no skip-previous and the last gets no skip-next. Example:
     * PLAYING on a middle channel gives PAUSE, SKIP_TO_NEXT and SKIP_TO_PREVIOUS. A one-channel
     * list matches the first-channel branch, and any other state gets no actions. An exception,
     * such as an empty list, is logged and the state is not published.
     */
    private void setMediaPlaybackState(int state) {
        try {
            PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
            ArrayList<Channel> channels;
            if (Channel.isPlayingFav())
                channels = Channel.getFavouriteChannels(this);
            else
                channels = Channel.getChannels(this);

            if (state == PlaybackStateCompat.STATE_PLAYING) {
                if (Channel.getCurrentChannel(this) == channels.get(0))
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
                else if (Channel.getCurrentChannel(this) == channels.get(channels.size() - 1))
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                else
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            } else if (state == PlaybackStateCompat.STATE_PAUSED) {
                if (Channel.getCurrentChannel(this) == channels.get(0))
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
                else if (Channel.getCurrentChannel(this) == channels.get(channels.size() - 1))
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                else
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            } else if (state == PlaybackStateCompat.STATE_BUFFERING) {
                if (Channel.getCurrentChannel(this) == channels.get(0))
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
                else if (Channel.getCurrentChannel(this) == channels.get(channels.size() - 1))
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                else
                    playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            }
            // The position is unknown and the speed is 0 for every state here.
            playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
            mMediaSession.setPlaybackState(playbackstateBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
