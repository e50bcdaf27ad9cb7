/*
 * Splash screen that makes sure a channel list exists before opening TabActivity. If Channel
 * already holds channels, it waits two seconds and opens the tabs. Otherwise it downloads the
 * list, saves it under "allChannel" and appends it to the list object Channel shares. On a network
 * error, bad data or a five-second timeout it falls back to the saved channels or a built-in set.
 * TabActivity is started with request 123, and its return finishes this screen; a static counter
 * closes duplicate instances.
 */
package com.lanvaria.air152951;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Activity activity = this;
    /**
     * Counts live instances in the process: onCreate adds one, onDestroy takes one away.
     */
    public static int  count = 0;
    ArrayList<Channel> channels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Hides whichever action bar this activity has, the platform one or the support one.
        ActionBar actionBar = getActionBar();

        // Only one splash instance may run at a time; onDestroy takes this instance's count back.
        if (++count > 1) {
            finish();
            return;
        }

        if (actionBar != null) {
            actionBar.hide();
        } else {
            getSupportActionBar().hide();
        }

        // This is the same list object Channel keeps statically, so every add below fills
        // Channel's list for all other screens.
        channels = Channel.getChannels(activity);
        if(channels.size()==0) {
            fetchChannel();
        }else if(channels.size()!=0) {
            // A non-empty list skips the download, and the splash stays for two seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(activity, TabActivity.class), 123);
                }
            }, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 123){
            // When TabActivity ends, the splash ends too.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        count--;
        super.onDestroy();
    }

    public void fetchChannel(){
        final RequestQueue queue = Volley.newRequestQueue(activity);
        StringRequest request = new StringRequest(Request.Method.GET, "http://channels.example/list.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // An empty array is treated like a failure and falls back to saved
                            // channels.
                            if(jsonArray!=null && jsonArray.length()>0){
                                JSONArray writeArray = new JSONArray();
                                SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(activity);
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // optInt and optString return 0 and "" for missing fields
                                    // instead of throwing, so a partial entry still becomes a
                                    // channel.
                                    int id = jsonObject.optInt("id");
                                    // The response uses lower-case keys; getJson rewrites them to
                                    // the camel-case keys that Channel reads.
                                    String name = jsonObject.optString("channelname");
                                    String stream = jsonObject.optString("channelstream");
                                    Channel channel = new Channel(id,name,stream);
                                    channels.add(channel);
                                    writeArray.put(channel.getJson());
                                }
                                SharedPreferences.Editor editor = prefManager.edit();
                                editor.putString("allChannel", writeArray.toString());
                                // commit writes synchronously, so the saved list is in place
                                // before the tabs open.
                                editor.commit();
                                startActivityForResult(new Intent(activity,TabActivity.class),123);
                            }else{
                                goWithSavedChannels();
                            }
                        } catch (Exception e) {
                            // Channels added before the bad entry would stand twice beside the
                            // saved ones.
                            channels.clear();
                            goWithSavedChannels();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        goWithSavedChannels();
                    }
                });
        queue.add(request);

        // Fall back to the saved list if nothing arrived within 5 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A non-empty list means a response already arrived. Otherwise every request is
                // cancelled, so that a late response can't add channels on top of the fallback
                // ones.
                if(channels.size()==0){
                    queue.cancelAll(new RequestQueue.RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            return true;
                        }
                    });
                    goWithSavedChannels();
                }
                // The one request is answered or cancelled by now: the queue's threads end.
                queue.stop();
            }
        },5000);

    }

    /**
     * Appends the saved channels to the shared list. If nothing is saved, it first saves a
     * built-in list and then reads it back, so defaults and downloaded data go through the same
     * parsing.
     */
    private void goWithSavedChannels(){
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(activity);
        String channel = prefManager.getString("allChannel","");
        if(channel.equals("")) {
            JSONArray jsonArray = new JSONArray();
            // Seventeen built-in channels with fixed ids, used only when no list has been saved
            // before.
            jsonArray.put(new Channel(1, "FM Gold", "http://airfmgold-lh.akamaihd.net/i/fmgold_1@507591/master.m3u8").getJson());
            jsonArray.put(new Channel(2, "Vividh Bharati", "http://vividhbharati-lh.akamaihd.net/i/vividhbharati_1@507811/master.m3u8").getJson());
            jsonArray.put(new Channel(3, "FM Rainbow", "http://fmrainbow-lh.akamaihd.net/i/fmrainbow_1@507812/master.m3u8").getJson());
            jsonArray.put(new Channel(6, "AIR Urdu", "http://airurdu-lh.akamaihd.net/i/airurdu_1@507813/master.m3u8").getJson());
            jsonArray.put(new Channel(7, "Raagam", "http://airraagam-lh.akamaihd.net/i/airraagam_1@507820/master.m3u8").getJson());
            jsonArray.put(new Channel(8, "AIR Gujarati", "http://airgujarati-lh.akamaihd.net/i/airgujarati_1@507814/master.m3u8").getJson());
            jsonArray.put(new Channel(9, "AIR Marathi", "http://airmarathi-lh.akamaihd.net/i/airmarathi_1@507815/master.m3u8").getJson());
            jsonArray.put(new Channel(10, "AIR Punjabi", "http://airpunjabi-lh.akamaihd.net/i/airpunjabi_1@507822/master.m3u8").getJson());
            jsonArray.put(new Channel(11, "AIR Malayalam", "http://airmalayalam-lh.akamaihd.net/i/airmalayalam_1@507816/master.m3u8").getJson());
            jsonArray.put(new Channel(12, "AIR Tamil", "http://airtamil-lh.akamaihd.net/i/airtamil_1@507817/master.m3u8").getJson());
            jsonArray.put(new Channel(13, "AIR Telugu", "http://airtelugu-lh.akamaihd.net/i/airtelugu_1@507818/master.m3u8").getJson());
            jsonArray.put(new Channel(14, "AIR Kannada", "http://airkannada-lh.akamaihd.net/i/airkannada_1@507819/master.m3u8").getJson());
            jsonArray.put(new Channel(15, "AIR Bangla", "http://airbangla-lh.akamaihd.net/i/airbangla_1@507821/master.m3u8").getJson());
            jsonArray.put(new Channel(16, "Radio Kashmir", "http://kashmiri-lh.akamaihd.net/i/kashmiri_1@528067/master.m3u8").getJson());
            jsonArray.put(new Channel(17, "AIR Odia", "http://airodiya-lh.akamaihd.net/i/airodiya_1@528056/master.m3u8").getJson());
            jsonArray.put(new Channel(18, "AIR Assamese", "http://airassamese-lh.akamaihd.net/i/airassamese_1@528059/master.m3u8").getJson());
            jsonArray.put(new Channel(19, "North Eastern Service", "http://northeastservice-lh.akamaihd.net/i/northeastservice_1@528061/master.m3u8").getJson());
            SharedPreferences.Editor editor = prefManager.edit();
            editor.putString("allChannel", jsonArray.toString());
            editor.commit();
        }

        try {
            // A malformed entry stops the loop, but the tabs still open with the channels read
            // before it.
            JSONArray jsonArray = new JSONArray(prefManager.getString("allChannel",""));
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                channels.add(new Channel(jsonObject.getInt("id"),jsonObject.getString("channelName"),jsonObject.getString("channelStream")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Opens the tabs in every case, even if the list is still empty.
        startActivityForResult(new Intent(activity,TabActivity.class),123);
    }
}
