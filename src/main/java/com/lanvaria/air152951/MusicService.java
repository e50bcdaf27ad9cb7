/*
 * Plays either a list of songs or a single live radio stream through MediaPlayer, and shows a
 * notification with playback buttons for whichever is active. Bound clients get the service
 * through MusicBinder and call playSong or playradio. Each of these stops any current player first
 * and prepares a new one asynchronously. Only once it is prepared does playback start and the
 * service enter the foreground, with notification id 7 for songs or 6 for radio. The song list,
 * the position and the SharedPreferences key "name" are shared by nextsong, prevsong and the
 * notification builders, which read the shown title from that key. onCreate must run before any
 * play call, since it sets pref and m_handler.
 */
package com.lanvaria.air152951;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.List;


public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Broadcast actions sent by the notification buttons. Each button has its own action, so its
     * PendingIntent stays separate even though every one of them uses request code 0.
     */
    public static final String NOTIFY_PREVIOUS = "com.tutorialsface.notificationdemo.previous";
    public static final String NOTIFY_DELETE = "com.tutorialsface.notificationdemo.delete";
    public static final String NOTIFY_Radio = "radplay";
    public static final String NOTIFY_PAUSE = "com.tutorialsface.notificationdemo.pause";
    public static final String NOTIFY_PLAY = "com.tutorialsface.notificationdemo.play";
    public static final String NOTIFY_NEXT = "com.tutorialsface.notificationdemo.next";
    public String musicuri;
    /**
     * Song position in milliseconds, taken from getCurrentPosition when pausemusic pauses a song.
     */
    int bufflength = 0;
    RemoteViews simpleView;
    android.app.Notification notification;
    android.app.Notification radnotification;
    NotificationManager nm;
    SharedPreferences pref;
    List<String> musicname;
    List<String> urls;
    String name, url;
    /**
     * Last bundle given to playradio. continueradio rebuilds the stream from its "musicurl" entry,
     * so playradio must have run first.
     */
    Bundle radiobun;
    /**
     * Player for songs, while radio holds the stream player. Both are set to null after release,
     * so the null checks elsewhere tell which one is still held.
     */
    public MediaPlayer mp = null;
    Boolean isplaying = false;
    Boolean ispaused = false;
    MainActivity mainActivity;
    /**
     * Index into musicname and urls of the current song.
     */
    int pos;
    int numMessages = 0;
    int notificationID = 0;
    MediaPlayer radio = null;
    LinearLayout layout;
    NotificationManager notificationManager;
    Handler m_handler = null;
    private final IBinder musicBind = new MusicBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * Releases the song player and leaves the foreground when clients unbind. Returning false
     * tells Android not to call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mp != null) {
            mp.release();
        }
        mp = null;
        isplaying = false;
        stopForeground(true);
        stopSelfResult(0);
        ispaused = false;
        return false;
    }

    /**
     * Builds the radio notification from custom_notification, titled with the saved "name" or
     * "Live radio" when none is saved, wires its buttons and posts it with id 6. That is the same
     * id playradio passes to startForeground, so both refer to one notification. The object is
     * kept in radnotification so that pausemusic and continueradio can swap its button visibility
     * and post it again.
     */
    public android.app.Notification radionotification(Context context) {
        simpleView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification);
        // android.app.Notification is written out in full because the package has its own
        // Notification class.
        radnotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("AIR World service").setAutoCancel(true).setOngoing(false).build();
        radnotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        radnotification.bigContentView = simpleView;
        radnotification.bigContentView.setTextViewText(R.id.nowplay, "now Playing");
        radnotification.bigContentView.setTextViewText(R.id.musicname, pref.getString("name", "Live radio"));
        radnotification.contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        setRadioListeners(simpleView, context);
        nm = (NotificationManager) context.getSystemService(
                NOTIFICATION_SERVICE);
        nm.notify(6, radnotification);
        return radnotification;
    }

    /**
     * Song counterpart of radionotification: it uses cus_not, adds previous and next buttons and
     * posts under id 7. The activity flags bring an existing MainActivity to the front instead of
     * stacking a new one.
     */
    public android.app.Notification customSimpleNotification(Context context) {
        simpleView = new RemoteViews(context.getPackageName(),
                R.layout.cus_not);
        notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("AIR World Service").setAutoCancel(true).setOngoing(false).build();
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        notification.bigContentView = simpleView;
        notification.bigContentView.setTextViewText(R.id.nowplay, "Now Playing");
        notification.bigContentView.setTextViewText(R.id.musicname, pref.getString("name", "air world"));
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notification.contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        setListeners(simpleView, context);
        nm = (NotificationManager) context.getSystemService(
                NOTIFICATION_SERVICE);
        nm.notify(7, notification);
        return notification;
    }

    /**
     * Every button uses request code 0. The PendingIntents stay distinct because their actions
     * differ, and FLAG_UPDATE_CURRENT updates an existing one instead of adding another.
     */
    private static void setRadioListeners(RemoteViews view, Context context) {

        Intent delete = new Intent(NOTIFY_DELETE);
        Intent pause = new Intent(NOTIFY_PAUSE);
        Intent play = new Intent(NOTIFY_PLAY);
        view.setOnClickPendingIntent(R.id.pause,

                PendingIntent.getBroadcast(context, 0, pause,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.playbtn,

                PendingIntent.getBroadcast(context, 0, play,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        view.setOnClickPendingIntent(R.id.imageView6,

                PendingIntent.getBroadcast(context, 0, delete,
                        PendingIntent.FLAG_UPDATE_CURRENT));


    }

    private static void setListeners(RemoteViews view, Context context) {


        Intent previous = new Intent(NOTIFY_PREVIOUS);
        Intent delete = new Intent(NOTIFY_DELETE);
        Intent pause = new Intent(NOTIFY_PAUSE);
        Intent next = new Intent(NOTIFY_NEXT);
        Intent play = new Intent(NOTIFY_PLAY);


        view.setOnClickPendingIntent(R.id.imageView6,

                PendingIntent.getBroadcast(context, 0, delete,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.pause,

                PendingIntent.getBroadcast(context, 0, pause,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.next,

                PendingIntent.getBroadcast(context, 0, next,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.prev,

                PendingIntent.getBroadcast(context, 0, previous,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.play,

                PendingIntent.getBroadcast(context, 0, play,
                        PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * Starts the live stream named by the bundle's "musicurl". Any song or earlier stream is
     * released first, so only the new stream plays.
     */
    public void playradio(Bundle bundle) {
        radiobun = bundle;

        if (mp != null) {
            stopmusic();
        }

        if (radio != null) {
            stopmusic();
        }
        radio = new MediaPlayer();
        try {
            radio.setDataSource(this, Uri.parse(bundle.getString("musicurl")));
            radio.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Uses m_handler from onCreate to queue an empty message 35000 ms, that is 35 seconds,
        // later.
        Message msg = Message.obtain();
        m_handler.sendMessageDelayed(msg, 35000);
        radio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // The service enters the foreground only once the stream is ready, so a stream
                // that never prepares shows no notification.
                startForeground(6, radionotification(getApplicationContext()));

            }
        });
        radio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopmusic();
            }
        });
    }

    /**
     * Resumes radio after pausemusic has released the stream. A fresh player is prepared from
     * radiobun, and when it is ready the notification shows pause again and hides play before
     * playback starts. It does not call startForeground.
     */
    public void continueradio() {
        if (mp != null) {
            stopmusic();
        }
        radio = new MediaPlayer();
        try {
            radio.setDataSource(this, Uri.parse(radiobun.getString("musicurl")));
            radio.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        radio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (radnotification != null) {
                    radnotification.bigContentView.setViewVisibility(R.id.pause, View.VISIBLE);
                    radnotification.bigContentView.setViewVisibility(R.id.playbtn, View.GONE);
                    nm.notify(6, radnotification);
                }
                radio.start();
            }
        });
        radio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopmusic();
            }
        });
    }


    /**
     * Stores the list and position, then prepares the song at that position asynchronously. This
     * class's onPrepared starts it and posts notification 7. A position outside the lists makes
     * get throw IndexOutOfBoundsException.
     */
    public void playSong(List<String> Musicname, List<String> urlsong, int position) {
        if (radio != null || mp != null) {
            stopmusic();
        }
        isplaying = true;
        ispaused = false;
        musicname = Musicname;
        urls = urlsong;
        pos = position;
        name = musicname.get(pos);
        url = urls.get(pos);
        if (mp != null && mp.isPlaying()) {
            mp.stop();
            mp.release();
        }

        mp = new MediaPlayer();

        try {
            mp.setDataSource(this, Uri.parse(url));
        } catch (IOException e) {
            // A song that can't be opened can't be prepared either: its player is let go.
            e.printStackTrace();
            stopmusic();
            return;
        }
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.prepareAsync();
        mp.setOnPreparedListener(MusicService.this);
        // When a song ends, nextsong moves to the following one, so a list plays straight through
        // and stops after its last entry.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                nextsong();

            }
        });

    }

    /**
     * A song is paused in place with its position kept in bufflength, while a radio stream is
     * released outright, so resuming it goes through continueradio. mp is checked first, so when
     * both players are set only the song is handled.
     */
    public void pausemusic() {

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
            }
            ispaused = true;
            isplaying = false;
            bufflength = mp.getCurrentPosition();
            if (notification != null) {
                notification.bigContentView.setViewVisibility(R.id.pause, View.INVISIBLE);
                notification.bigContentView.setViewVisibility(R.id.play, View.VISIBLE);
                nm.notify(7, notification);
            } else {
                // With no song notification to update, the player is stopped rather than left
                // paused.
                mp.stop();
            }
        } else if (radio != null) {
            radio.stop();
            radio.release();
            radio = null;
            // Null while the stream is still preparing: no notification is shown yet.
            if (radnotification != null) {
                radnotification.bigContentView.setViewVisibility(R.id.pause, View.GONE);
                radnotification.bigContentView.setViewVisibility(R.id.playbtn, View.VISIBLE);
                nm.notify(6, radnotification);
            }
        }


    }


    /**
     * Releases whichever players are set and removes the foreground notification. isplaying and
     * ispaused are left unchanged.
     */
    public void stopmusic() {
        if (mp != null) {
            mp.release();
            stopForeground(true);
            mp = null;
        }
        if (radio != null) {
            radio.release();
            stopForeground(true);
            radio = null;
        }
    }

    /**
     * Moves on one song if there is one. With 3 songs and pos 2, the test 2 + 1 < 3 fails and
     * nothing changes. musicname must already have been set by playSong.
     */
    public void nextsong() {

        if (pos + 1 < musicname.size()) {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
            pos = pos + 1;
            // The new title is committed before playSong so that the notification built in
            // onPrepared reads it from "name".
            SharedPreferences.Editor edi = pref.edit();
            edi.putString("name", musicname.get(pos));
            edi.commit();

            playSong(musicname, urls, pos);

        }
    }

    /**
     * Mirror of nextsong that does nothing at pos 0.
     */
    public void prevsong() {
        if (pos > 0) {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
            pos = pos - 1;
            SharedPreferences.Editor edi = pref.edit();
            edi.putString("name", musicname.get(pos));
            edi.commit();
            playSong(musicname, urls, pos);
        }
    }

    public void offline() {
        stopmusic();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pref = getSharedPreferences("music", Context.MODE_PRIVATE);
        // playradio posts to it.
        m_handler = new Handler();
    }

    public void setList(String uri) {
        musicuri = uri;
    }

    /**
     * Prepared callback for songs only, because playradio and continueradio register their own
     * listeners.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        startForeground(7, customSimpleNotification(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whichever player is left.
        stopmusic();
        stopForeground(true);
    }

    /**
     * Releases the finished player but does not clear mp or radio.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
    }


    /**
     * Returned by onBind. Bound clients call getService and then use this service instance
     * directly.
     */
    public class MusicBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }


}
