/*
 * A radio player screen that works in one of two modes, chosen in onCreate by whether the intent's
 * channelId matches a channel from Channel.getChannels. With a match, the activity streams the
 * channel itself through a static MediaPlayer: play and stop create and release it, previous and
 * next step through the list, and the slider sets the player's own volume. With no match, it acts
 * as a remote for MyService1KGD: its buttons send NOTIFY_* actions through startService, the
 * slider sets the system music volume, and the screen follows the action strings that MyObservable
 * delivers to update. A second observer on MyFCMObservable shows a push notification banner. Both
 * observers are registered in onCreate and removed in onDestroy.
 */
package com.lanvaria.air152951;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PlayActivity extends AppCompatActivity implements Observer {
    /**
     * Lets the anonymous listeners pass this screen as a Context without writing
     * PlayActivity.this.
     */
    private Activity activity = this;
    /**
     * Tracks only the activity's own MediaPlayer: play sets it and stop clears it. In service mode
     * the toggle reads MyService1KGD.isPlaying instead.
     */
    private boolean isPlaying = false;
    private SeekBar seekBar;
    private Channel currentChannel;
    private ImageView previousButton,nextButton,play_pauseButton,fav;

    private ProgressDialog progressDialog;
    /**
     * Static, so a player started by an earlier instance of this screen can still be reached and
     * stopped by the next one.
     */
    private static MediaPlayer mMediaPlayer;
    /**
     * Top of the local volume slider, and also the base of the logarithm in the volume curve.
     */
    private static final int MAX_VOLUME = 100;
    private ArrayList<Channel> channels;
    /**
     * Starts at 1, which is full volume. play applies it to every new player, so a channel change
     * keeps the slider's level.
     */
    private float currentVolume = 1;
    /**
     * Static, so the now-playing bar's state survives a new instance. NOTIFY_ANIM_START and
     * NOTIFY_LOADING set it, and inflatePreviousState reads it.
     */
    private static boolean nowPlayingVisibility = false;
    /**
     * Kept so onDestroy can take it off MyFCMObservable.
     */
    private Observer fcmObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        ///////////////////////////ACTION BAR///////////////////////////
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The custom bar takes the place of the title; its menu button acts as back.
        getSupportActionBar().setCustomView(R.layout.cust_action_bar);
        View v = getSupportActionBar().getCustomView();



        v.findViewById(R.id.action_bar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        v.findViewById(R.id.action_bar_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("path", "https://www.facebook.com/AkashvaniAIR/");
                startActivity(intent);
            }
        });

        v.findViewById(R.id.action_bar_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("path", "https://twitter.com/AkashvaniAIR");
                startActivity(intent);
            }
        });
        //////////////////////////////////////////////////////////////////


        MyObservable.getInstance().addObserver(this);

        // The update is handed to runOnUiThread because showNotification changes views, and that
        // work has to run on the UI thread.
        MyFCMObservable.getInstance().addObserver(fcmObserver = new Observer() {
            @Override
            public void update(Observable observable, final Object arg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotification((Notification) arg);
                    }
                });
            }
        });

        // Shows a notification saved earlier so it appears as soon as the screen opens.
        // notificationAlert deletes the saved copy once the user has opened it.
        Notification notification = Notification.getSavedNotification(activity);
        if (notification != null){
            showNotification(notification);
        }




        // The extra defaults to 0 when absent. If no channel has that id, currentChannel stays
        // null and the screen takes the service branch below.
        int channelId =  getIntent().getIntExtra("channelId", 0);
        channels = Channel.getChannels(activity);

        for(int i = 0 ; i<channels.size(); i++){
            if (channelId == channels.get(i).getId()){
                currentChannel = channels.get(i);
                break;
            }
        }

        previousButton = findViewById(R.id.previousButton);
        nextButton = findViewById(R.id.nextButton);
        play_pauseButton = findViewById(R.id.playButton);
        seekBar = findViewById(R.id.seekBar);
        fav = findViewById(R.id.favIconImageView);

        if (currentChannel != null){
            Log.e("POS","not null");

            // play overwrites mMediaPlayer, so an earlier player that is still sounding is
            // released here first. Without this it would keep playing with no reference left to
            // stop it.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
                stop();
            }
            play();
            // The toggle reads the local isPlaying flag, not the service's.
            play_pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaying){
                        stop();
                    }else{
                        play();
                    }
                }
            });


            // The listeners set just below replace any that this installs, so on first display
            // only its icons take effect. It judges first and last by Channel.getCurrentChannel,
            // not by currentChannel.
            enableDisableCheck();

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("POS","PREV On click");
                for (int i=0;i<channels.size(); i++){
                    Channel c = channels.get(i);
                    // Matches by reference, so currentChannel must be the same object held in
                    // channels.
                    // On the first channel there is no previous one, and the tap does nothing.
                    if (currentChannel == c && i > 0){

                        Log.e("POS",c.getChannelName());
                        // enableDisableCheck below then replaces this listener, so later taps go
                        // to the service.
                        currentChannel = channels.get(i-1);
                        stop();
                        play();
                        enableDisableCheck();
                        favCheck();
                        break;
                    }
                }
            }
        });

            // Mirrors the previous button: it matches by reference and steps one place forward.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   for (int i=0;i<channels.size(); i++){
                       Channel c = channels.get(i);
                       // On the last channel there is no next one, and the tap does nothing.
                       if (currentChannel == c && i < channels.size() - 1){
                           currentChannel = channels.get(i+1);
                           stop();
                           play();
                           enableDisableCheck();
                           favCheck();
                           break;
                       }
                   }
                }
            });

            SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress logarithmically so low slider positions change loudness
                    // gently: 0 gives 1 - 1 = 0, 50 gives 1 - log 50 / log 100 ≈ 0.15, 90
                    // gives 1 - 0.5 = 0.5, and 100, where log 0 is infinite, full volume 1.
                    currentVolume = (float) Math.min(1, 1 - (Math.log(MAX_VOLUME - progress) / Math.log(MAX_VOLUME)));
                       if (mMediaPlayer != null) {
                           mMediaPlayer.setVolume(currentVolume, currentVolume);
                       }
                    }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

            // The listener is attached before setProgress, so setProgress(MAX_VOLUME) runs it.
            // Progress 100 gives currentVolume 1.
            seekBar.setOnSeekBarChangeListener(volumeListener);

            seekBar.setMax(MAX_VOLUME);
            seekBar.setProgress(MAX_VOLUME);
            // Applies the starting volume to the player that play has just created.
            mMediaPlayer.setVolume(currentVolume, currentVolume);

            // Sets the heart icon and the favourite toggle for the channel now current.
            favCheck();
        }else{
            // Service mode: playback belongs to MyService1KGD, and this screen only sends it
            // actions and mirrors its state.
            Log.e("POS","null");
            // This fallback name stays if looking up the current channel throws.
            String channelName = "Live Radio";
            try{

                channelName = Channel.getCurrentChannel(activity).getChannelName();
            }catch (Exception e){
                e.printStackTrace();
            }
            ((TextView)findViewById(R.id.channelNameText)).setText(channelName);
            favCheck();

            enableDisableCheck();

            // The icon is flipped at once from the service's flag as read before the intent is
            // handled. update later sets it again when NOTIFY_PLAY or NOTIFY_PAUSE arrives.
            play_pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serviceIntent = new Intent(activity, MyService1KGD.class);
                    if (MyService1KGD.isPlaying){
                        serviceIntent.setAction(Constants.NOTIFY_PAUSE);
                        startService(serviceIntent);
                        play_pauseButton.setImageResource(R.drawable.ic_play);
                    }else{
                        serviceIntent.setAction(Constants.NOTIFY_PLAY);
                        startService(serviceIntent);
                        play_pauseButton.setImageResource(R.drawable.ic_pause);
                    }
                }
            });

            // Brings the icon and the now-playing animation into line with the service's current
            // state.
            inflatePreviousState();

            // The slider now covers the device's own music stream range, from 0 to
            // getStreamMaxVolume, and starts at the present level.
            final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A local that hides the currentVolume field; it holds a stream step, not a 0 to 1
            // gain.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            seekBar.setMax(maxVolume);
            seekBar.setProgress(currentVolume);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean b) {
                    // Flags 0 sets the level without showing the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressValue, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // These footer links open the same two pages as the action bar buttons.
        findViewById(R.id.facebookLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("path", "https://www.facebook.com/AkashvaniAIR/");
                startActivity(intent);
            }
        });

        findViewById(R.id.twitterLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                intent.putExtra("path", "https://twitter.com/AkashvaniAIR");
                startActivity(intent);
            }
        });


    }

    /**
     * Resets the heart to unpressed, then parses each saved id string and compares it with the
     * current channel's id. Entries that do not parse are skipped. Example: saved ids "12", "x",
     * "7" with current id 7: "12" does not match, "x" is skipped, and "7" sets the pressed heart
     * and stops the loop.
     */
    private void favCheck(){
        //check favs
        final ArrayList<String> favourites = Channel.getFavouriteIds(activity);
        fav.setImageResource(R.drawable.heart_unpressed);
        for (String id : favourites){
            try{
                int favId = Integer.parseInt(id);
                if (favId == Channel.getCurrentChannel(activity).getId()){
                    Log.e("check",favId +" vs "+ Channel.getCurrentChannel(activity).getId());
                    fav.setImageResource(R.drawable.heart_pressed);
                    break;
                }
            }catch (NumberFormatException ne){

            }
        }

        // The click listener is installed again on every call. It always acts on the channel
        // current at tap time.
        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read afresh on every tap, so a second tap undoes the first.
                if (Channel.getFavouriteIds(activity).contains(Integer.toString(Channel.getCurrentChannel(activity).getId()))){
                    Channel.removeFavourite(Integer.toString(Channel.getCurrentChannel(activity).getId()),activity);
                    fav.setImageResource(R.drawable.heart_unpressed);
                }else{
                    Channel.setFavourite(Integer.toString(Channel.getCurrentChannel(activity).getId()),activity);
                    fav.setImageResource(R.drawable.heart_pressed);
                }
            }
        });
    }

    private void showNotification(){

    }



    /**
     * A null notification hides the banner. Otherwise the banner shows the message: dismiss hides
     * only the banner and leaves the saved copy in place, while tapping the banner opens the full
     * alert.
     */
    private void showNotification(final Notification notification){
        if (notification != null){
            findViewById(R.id.notificationSummary).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.notificationText)).setText(notification.getMessage());
            findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.notificationSummary).setVisibility(View.GONE);
                }
            });

            findViewById(R.id.notificationSummary).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notificationAlert(notification);
                }
            });
        }
        else{
            findViewById(R.id.notificationSummary).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a dialog with the notification's message and an image that loads in the background.
     * It then clears MyFCMObservable's value and deletes the saved copy, so the next onCreate does
     * not show the same notification again.
     */
    private void notificationAlert(final Notification notification){
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        final View view = getLayoutInflater().inflate(R.layout.notification_alert,null);
        // Creates a new request queue on every call, and stops it once the image is in or failed.
        final RequestQueue queue = Volley.newRequestQueue(activity);
        // Volley treats max width and height of 0 as no resize limit, and a null decode config as
        // its default bitmap config.
        ImageRequest imageRequest = new ImageRequest(notification.getUrl(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                queue.stop();
                ((ImageView)view.findViewById(R.id.notificationImage)).setImageBitmap(response);
            }
        }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
            }
        });
        queue.add(imageRequest);
        ((TextView)view.findViewById(R.id.notificationMessage)).setText(notification.getMessage());

        view.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.setView(view);
        // The dialog appears before the image arrives; onResponse fills the image view in later.
        alert.show();
        MyFCMObservable.getInstance().changeMe(null);
        Notification.deleteSaveNotification(activity);
    }

    /**
     * Uses the favourites list when Channel.isPlayingFav, otherwise all channels. The list must
     * not be empty, since get(0) would throw. The first and last entries are compared by reference
     * with the current channel. Example: with list A, B, C and current C, previous is enabled and
     * sends NOTIFY_PREVIOUS, while next shows the disabled icon and loses its listener.
     */
    private void enableDisableCheck(){
        ArrayList<Channel> channelsInUse;
        if (Channel.isPlayingFav()){
            channelsInUse = Channel.getFavouriteChannels(this);
        }else{
            channelsInUse = Channel.getChannels(activity);
        }
        if (Channel.getCurrentChannel(activity) == channelsInUse.get(0)){
            previousButton.setImageResource(R.drawable.ic_previous_disabled);
            previousButton.setOnClickListener(null);
        }else{
            previousButton.setImageResource(R.drawable.ic_previous);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serviceIntent = new Intent(activity, MyService1KGD.class);
                    serviceIntent.setAction(Constants.NOTIFY_PREVIOUS);
                    startService(serviceIntent);
                }
            });
        }
        if (Channel.getCurrentChannel(activity) == channelsInUse.get(channelsInUse.size()-1)){
            nextButton.setImageResource(R.drawable.ic_next_disabled);
            nextButton.setOnClickListener(null);
        }else{
            nextButton.setImageResource(R.drawable.ic_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serviceIntent = new Intent(activity, MyService1KGD.class);
                    serviceIntent.setAction(Constants.NOTIFY_NEXT);
                    startService(serviceIntent);
                }
            });
        }
    }

    /**
     * Creates a fresh player for currentChannel's stream and prepares it asynchronously; it starts
     * only in onPrepared. The name, pause icon and isPlaying flag change at once, before any audio
     * is heard. Any exception is only logged, and then isPlaying keeps its old value.
     */
    private void play(){
        try{
            mMediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running while the screen is off, so the stream
            // does not stall.
            mMediaPlayer.setWakeMode(activity, PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setDataSource(currentChannel.getChannelStream());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mMediaPlayer.start();
                    showNotification();
                }
            });
            // Carries the slider's current level over to the new player.
            mMediaPlayer.setVolume(currentVolume, currentVolume);
            ((TextView)findViewById(R.id.channelNameText)).setText(currentChannel.getChannelName());
            play_pauseButton.setImageResource(R.drawable.ic_pause);
            isPlaying = true;
        }catch (Exception e){
            Log.e("PLAYER", "error: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        // State may have changed in the service while the screen was hidden, so it is read again
        // here.
        super.onResume();
        inflatePreviousState();
    }

    @Override
    protected void onDestroy() {
        // The observables outlive this screen: a closed one must not hold it or get updates.
        MyObservable.getInstance().deleteObserver(this);
        MyFCMObservable.getInstance().deleteObserver(fcmObserver);
        super.onDestroy();
    }

    /**
     * Reads MyService1KGD.isPlaying to start or stop the fab animation and set the toggle icon.
     * The fab's drawable must be an AnimationDrawable, or the cast throws. nowPlayingVisibility
     * can only reveal the bar here, never hide it.
     */
    private void inflatePreviousState(){
        if (MyService1KGD.isPlaying){
            ((AnimationDrawable) ((ImageView)findViewById(R.id.fab)).getDrawable()).start();
            play_pauseButton.setImageResource(R.drawable.ic_pause);
        }else{
            ((AnimationDrawable) ((ImageView)findViewById(R.id.fab)).getDrawable()).stop();
            play_pauseButton.setImageResource(R.drawable.ic_play);
        }
        if (nowPlayingVisibility){
            findViewById(R.id.fabll).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releasing frees the player's resources. Nulling the static field keeps the null checks in
     * onCreate and the volume listener from touching a released player. It does nothing when no
     * player exists.
     */
    private void stop(){
        if (mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
            ((ImageView)findViewById(R.id.playButton)).setImageResource(R.drawable.ic_play);
            isPlaying = false;
        }


    }

    /**
     * The argument must be a String, or the cast throws. java.util.Observable calls update on the
     * thread that notifies, and these view changes are not posted to the UI thread, so
     * MyObservable must be notified from the main thread.
     */
    @Override
    public void update(Observable observable, Object o) {
        String text = (String)o;
        // Both actions re-read the service flag and the current channel, then refresh the name,
        // the navigation buttons and the favourite heart.
        if (text.equals(Constants.NOTIFY_PLAY) || text.equals(Constants.NOTIFY_PAUSE)){
            if (MyService1KGD.isPlaying){
                play_pauseButton.setImageResource(R.drawable.ic_pause);
            }else{
                play_pauseButton.setImageResource(R.drawable.ic_play);
                ((AnimationDrawable) ((ImageView)findViewById(R.id.fab)).getDrawable()).stop();
            }
            ((TextView)findViewById(R.id.channelNameText)).setText(Channel.getCurrentChannel(activity).getChannelName());
            enableDisableCheck();
            favCheck();
        }
        else if (text.equals(Constants.NOTIFY_LOADING)){
            // While loading, the buffering view replaces the now-playing bar. The flag is cleared
            // so inflatePreviousState does not bring the bar back.
            findViewById(R.id.bufferingLayout).setVisibility(View.VISIBLE);
            ((AnimationDrawable) ((ImageView)findViewById(R.id.buffAnim)).getDrawable()).start();
            findViewById(R.id.fabll).setVisibility(View.GONE);
            nowPlayingVisibility = false;
            ((AnimationDrawable) ((ImageView)findViewById(R.id.fab)).getDrawable()).stop();
        }
        else if (text.equals(Constants.NOTIFY_STOP_LOADING)){
            // This hides only the buffering view; the now-playing bar comes back with
            // NOTIFY_ANIM_START.
            findViewById(R.id.bufferingLayout).setVisibility(View.GONE);

        }
        else if (text.equals(Constants.NOTIFY_INTERNET_ERROR)){
            // Tapping the banner publishes NOTIFY_CLOSE_ERROR through MyObservable. That message
            // returns to update here and hides the banner, and it also reaches any other observer.
            findViewById(R.id.error).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.errorText)).setText("No internet connectivity.");
            findViewById(R.id.error).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyObservable.getInstance().changeMe(Constants.NOTIFY_CLOSE_ERROR);
                }
            });
        }
        else if (text.equals(Constants.NOTIFY_STREAM_ERROR)){
            // This is the same banner as for the connectivity error, with the stream message; it
            // is closed the same way.
            findViewById(R.id.error).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.errorText)).setText("This stream can not be played.");
            findViewById(R.id.error).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyObservable.getInstance().changeMe(Constants.NOTIFY_CLOSE_ERROR);
                }
            });
        }
        else if (text.equals(Constants.NOTIFY_CLOSE_ERROR)){
            findViewById(R.id.error).setVisibility(View.GONE);
        }
        else if (text.equals(Constants.NOTIFY_ANIM_START)){
            // The flag is set so a later inflatePreviousState shows the bar again.
            findViewById(R.id.fabll).setVisibility(View.VISIBLE);
            nowPlayingVisibility = true;
            ((AnimationDrawable) ((ImageView)findViewById(R.id.fab)).getDrawable()).start();
        }
    }
}
