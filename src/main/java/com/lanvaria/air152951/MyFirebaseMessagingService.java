/*
 * Turns incoming data messages into in-app notices. It reads id, message, image URL and expiry
 * date from the payload and drops messages whose expiry day has passed. For the rest, it saves a
 * Notification, hands it to MyFCMObservable observers and shows a system notification that opens
 * the app. The system notification is posted under the payload's id, so a later message with the
 * same id replaces it. Messages with a notification payload are only logged.
 */
package com.lanvaria.air152951;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private final String TAG = "FCM";
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.d(TAG, "From: " + remoteMessage.getFrom());
 
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());
			JSONObject jsonObj = new JSONObject(remoteMessage.getData());
			// optString gives an empty string when id is missing, and parseInt then throws
			// NumberFormatException.
			int id = Integer.parseInt(jsonObj.optString("id"));
			String imgUrl = jsonObj.optString("img_url");
			String message = jsonObj.optString("message");
			String expiryDateOld = jsonObj.optString("expiry_date");
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
			Calendar expiryTimeStamp = Calendar.getInstance();
			// Defaults to now, so an expiry_date that fails to parse counts as today and the
			// message is still shown.
			Date expiryDate = new Date();
			try {
				expiryDate = sdf1.parse(expiryDateOld);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Both calendars are cut to midnight so that only the day is compared. HOUR_OF_DAY is
			// set last, so it takes precedence over the 12-hour HOUR and AM_PM fields.
			expiryTimeStamp.setTime(expiryDate);
			expiryTimeStamp.set(Calendar.HOUR, 0);
			expiryTimeStamp.set(Calendar.MINUTE, 0);
			expiryTimeStamp.set(Calendar.SECOND, 0);
			expiryTimeStamp.set(Calendar.MILLISECOND, 0);
			expiryTimeStamp.set(Calendar.AM_PM, Calendar.AM);
			expiryTimeStamp.set(Calendar.HOUR_OF_DAY, 0);
			Calendar rightNow = Calendar.getInstance();
			rightNow.set(Calendar.HOUR, 0);
			rightNow.set(Calendar.MINUTE, 0);
			rightNow.set(Calendar.SECOND, 0);
			rightNow.set(Calendar.MILLISECOND, 0);
			rightNow.set(Calendar.AM_PM, Calendar.AM);
			rightNow.set(Calendar.HOUR_OF_DAY, 0);
			Log.e("compare service", rightNow.compareTo(expiryTimeStamp)+"");
			// On the expiry day itself compareTo returns 0, so the message passes. A day later it
			// returns 1 and the message is dropped.
			if(rightNow.compareTo(expiryTimeStamp) <= 0) {
				Notification notification = new Notification(id, message, imgUrl, expiryDateOld);
				Notification.saveNotification(notification, this);
				MyFCMObservable.getInstance().changeMe(notification);
				// Launch intent of the app's own package, so a tap reopens the app at its launcher
				// activity.
				Intent mainIntent =
						getPackageManager().getLaunchIntentForPackage("com.lanvaria.air152951");

				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						mainIntent, 0);
				NotificationCompat.Builder builder =
						new NotificationCompat.Builder(this)
								.setSmallIcon(R.mipmap.ic_launcher)

								.setContentTitle("AIR Live")
								.setTicker(message)
								.setContentText(message)
								.setAutoCancel(true)
								.setContentIntent(pendingIntent);
				android.app.Notification notification1 = builder
						.build();

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.notify(id, notification1);
			}



		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}
}
