/*
 * Holds a single notification record (id, message, url, dateTime) and stores at most one of them
 * as JSON under the key "notification" in the private SharedPreferences file "saveNoti".
 * saveNotification overwrites the stored entry. getSavedNotification parses it back and deletes it
 * once its yyyy-MM-dd date is earlier than today, and deleteSaveNotification removes it.
 */
package com.lanvaria.air152951;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    private int id;
    private String message;
    private String url;
    private String dateTime;

    public Notification(int id, String message, String url, String dateTime) {
        this.id = id;
        this.message = message;
        this.url = url;
        this.dateTime = dateTime;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * This JSON is the storage format that fromJsonString reads back; renaming a key makes entries
     * saved earlier unreadable.
     */
    @Override
    public String toString() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("id", id);
            jsonObj.put("message", message);
            jsonObj.put("url", url);
            jsonObj.put("dateTime", dateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Returns null when the text does not parse or a key is missing, which includes the case where
     * nothing has been saved.
     */
    @Nullable
    private static Notification fromJsonString(String jsonString){
        Notification notification = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            notification = new Notification(jsonObj.getInt("id"), jsonObj.getString("message"), jsonObj.getString("url"), jsonObj.getString("dateTime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * apply() writes in the background; any entry stored earlier is replaced.
     */
    static void saveNotification(Notification notification, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("saveNoti", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("notification", notification.toString());
        editor.apply();
    }

    /**
     * Only the leading yyyy-MM-dd of dateTime is parsed, since SimpleDateFormat.parse ignores
     * trailing text. If it does not parse, mDate stays at the current time, so the entry counts as
     * today's and is kept. Example: an entry dated today or later is returned; one dated yesterday
     * is removed and null is returned.
     */
    static Notification getSavedNotification(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("saveNoti", Context.MODE_PRIVATE);
        Notification notification = Notification.fromJsonString(sharedPreferences.getString("notification", ""));
        if( notification != null ) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();

            Date mDate = new Date();

            try {
                mDate = format.parse(notification.dateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            cal.setTime(mDate);
            // The time fields of both calendars are zeroed, with HOUR_OF_DAY set last, so the
            // comparison below sees only calendar days.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.AM_PM, Calendar.AM);
            cal.set(Calendar.HOUR_OF_DAY, 0);

            Calendar currentDate = Calendar.getInstance();
            currentDate.set(Calendar.HOUR, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDate.set(Calendar.AM_PM, Calendar.AM);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);

            // Keep the notification only until the end of its day
            if(currentDate.compareTo(cal) <= 0) {
                return notification;
            }else {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.remove("notification");
                editor.apply();
                return null;
            }
        }else {
            return null;
        }
    }

    public static void deleteSaveNotification(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("saveNoti", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove("notification");
        editor.apply();
    }
}
