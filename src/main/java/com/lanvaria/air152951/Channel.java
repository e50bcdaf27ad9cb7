/*
 * Keeps the channel list, the channel now playing and whether playback steps through favourites in
 * static fields that every screen shares, and saves them in the default SharedPreferences. The
 * list is loaded lazily from the "allChannel" JSON array the first time getChannels finds it
 * empty. setCurrentChannel picks a channel by id from that list and saves its getJson form under
 * "currentChannel", which getCurrentChannel reads back when the field is null. Favourites are only
 * a comma-joined id string under "fav"; getFavouriteChannels matches those ids against the loaded
 * list. next and prev move currentChannel through one of the two lists, chosen by playingFav.
 */
package com.lanvaria.air152951;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel extends Application implements Serializable{
    private int id;
    private String channelName;
    private String channelStream;
    /**
     * Shared by all callers; getFavouriteChannels, setCurrentChannel, next and prev only find
     * channels once getChannels or setChannels has filled it.
     */
    private static ArrayList<Channel> channels = new ArrayList<>();
    private static Channel currentChannel;
    /**
     * Selects the list next and prev walk: favourites when true, the full list otherwise.
     */
    private static boolean playingFav;

    public Channel(){}

    public Channel(int id,String channelName,String channelStream){
        this.id = id;
        this.channelName = channelName;
        this.channelStream = channelStream;

    }

    public int getId() {
        return id;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelStream() {
        return channelStream;
    }

    public static ArrayList<Channel> getChannels(Context context){
        // The list is reloaded whenever it is empty, so with nothing saved, each call tries
        // preferences again.
        if(channels.size()==0)loadFromSharedPref(context);
        return channels;
    }

    /**
     * Appends to the shared list rather than replacing it. Each entry needs an int "id" and the
     * strings "channelName" and "channelStream"; the first entry missing one throws, and the
     * entries read before it stay in the list.
     */
    private static void loadFromSharedPref(Context context){
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        String channel = prefManager.getString("allChannel","");
        // An empty string means no list has been saved yet, so the list stays empty.
        if(channel.equals("")){
            return;
        }else {
            try {
                JSONArray jsonArray = new JSONArray(prefManager.getString("allChannel",""));
                for (int i=0; i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    channels.add(new Channel(jsonObject.getInt("id"),jsonObject.getString("channelName"),jsonObject.getString("channelStream")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the caller's list object itself, so the caller's later changes to it show up here
     * too.
     */
    public static void setChannels(ArrayList<Channel> channels) {
        Channel.channels = channels;
    }

    /**
     * Removing the id before adding it keeps each id once and moves it to the end, e.g. "3,5" plus
     * id 3 becomes "5,3".
     */
    static void setFavourite(String id, Activity activity){
        ArrayList<String> favIDs = getFavouriteIds(activity);
        favIDs.remove(id);
        favIDs.add(id);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fav", TextUtils.join(",", favIDs));
        editor.apply();
    }

    static ArrayList<String> getFavouriteIds(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String savedValue = prefs.getString("fav", "");
        // TextUtils.split on an empty string gives an empty array, so having no favourites yields
        // an empty list and not one blank id. The copy into a new ArrayList lets callers remove
        // and add, which the fixed-size Arrays.asList view would refuse.
        return new ArrayList<>(Arrays.asList(TextUtils.split(savedValue, ",")));
    }

    /**
     * If the id is not a favourite, the list is unchanged but "fav" is still written again.
     */
    static void removeFavourite(String id, Activity activity){
        ArrayList<String> favIds = getFavouriteIds(activity);
        favIds.remove(id);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fav", TextUtils.join(",", favIds));
        editor.apply();
    }

    public static Channel getCurrentChannel(Context context) {
        // Preferences are read only while no channel is held in memory. A missing, empty or
        // unparsable value returns null and leaves the field null.
        if(currentChannel==null){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String currentChannelString = preferences.getString("currentChannel",null);
            if(currentChannelString==null)return null;
            if(currentChannelString.isEmpty())return null;

            try {
                JSONObject jsonObject = new JSONObject(currentChannelString);
                currentChannel = new Channel(jsonObject.getInt("id"),jsonObject.getString("channelName"),jsonObject.getString("channelStream"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return currentChannel;
    }

    /**
     * The keys match the ones loadFromSharedPref and getCurrentChannel read back.
     */
    public JSONObject getJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id",id);
            jsonObject.put("channelName",channelName);
            jsonObject.put("channelStream",channelStream);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The first channel in the loaded list with this id wins. If none matches, neither the field
     * nor the saved value changes.
     */
    public static void setCurrentChannel(int channelId,Context context) {
       for(int i=0;i<channels.size();i++){
           int key = channels.get(i).getId();
           if(channelId==key){
               currentChannel = channels.get(i);
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
               SharedPreferences.Editor editor = prefs.edit();
               editor.putString("currentChannel", currentChannel.getJson().toString());
               editor.apply();
               break;
           }
       }
    }

    public static boolean isPlayingFav() {
        return playingFav;
    }

    public static void setPlayingFav(boolean playingFav) {
        Channel.playingFav = playingFav;
    }

    /**
     * Matching is by reference, so currentChannel must be the same object that sits in the chosen
     * list. On the last entry, or if it is not found, the current channel stays unchanged; there
     * is no wrap-around and nothing is saved.
     */
    public static void next(Context context) {

        ArrayList<Channel> mainChannels;
        if(isPlayingFav()){
            mainChannels = getFavouriteChannels(context);
        }else{
            mainChannels = channels;
        }
        for(int i=0;i<mainChannels.size();i++){
            Channel channel = mainChannels.get(i);
            if(currentChannel==channel){
                if(i<mainChannels.size()-1){
                    currentChannel = mainChannels.get(i+1);
                    break;
                }
            }
        }
    }
    /**
     * Mirrors next: on the first entry, or if currentChannel is not in the list, the current
     * channel stays unchanged.
     */
    public static void prev(Context context){
        Log.e("POS","PREV");
        ArrayList<Channel> mainChannels;
        if(isPlayingFav()){
            mainChannels = getFavouriteChannels(context);
        }else{
            mainChannels = channels;
        }
        for(int i=0;i<mainChannels.size();i++){
            Channel channel = mainChannels.get(i);
            Log.e("POS",channel.getChannelName());
            if(currentChannel==channel){
                if(i>0){
                    currentChannel = mainChannels.get(i-1);
                    break;
                }
            }
        }
    }


    /**
     * The result follows the order of the channel list, not the order in which ids were
     * favourited; ids that are not numbers are skipped. E.g. channels with ids 1, 2, 3 and "fav" =
     * "3,1" give the channels with ids 1 and 3, in that order.
     */
    public static ArrayList<Channel> getFavouriteChannels(Context context){
        ArrayList<Channel> favouriteChannels = new ArrayList<>();
        ArrayList<String> ids = getFavouriteIds(context);
        for (Channel channel : channels) {
            for (String string : ids) {
                try {
                    int id = Integer.parseInt(string);
                    if (id == channel.getId()) {
                        favouriteChannels.add(channel);
                    }
                } catch (NumberFormatException ignored) {

                }
            }
        }

        return favouriteChannels;
    }
}
