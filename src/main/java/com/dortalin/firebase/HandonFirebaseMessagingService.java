/*
 * Receives Firebase Cloud Messaging events and passes them to HandonSDK's static hooks. A message
 * becomes a system notification only when HandonSDK.IsReceivePushOnForeground is set and the
 * message carries a notification part. Send results, send errors and refreshed tokens go straight
 * to the SDK. sendNotification uses the SDK's current context twice: to look up the package's icon
 * and label, and as the activity class that a tap on the notification reopens.
 */
package com.dortalin.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;

public class HandonFirebaseMessagingService extends FirebaseMessagingService {

	private static final String LOG_TAG = "HandonSDK Firebase";

	// [START receive_message]
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data-only message has no notification part, so it is only logged.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        HandonLog.i(LOG_TAG, "onMessageReceived"
                + " - from:" + remoteMessage.getFrom()
                + ", message:" + (notification != null ? notification.getBody() : null));
        
        // Without the SDK flag, the message is only logged and the system shows nothing from here.
        if(HandonSDK.IsReceivePushOnForeground && notification != null)
        {
            sendNotification(notification.getTitle(), notification.getBody());
        }
	}

	@Override
	public void onMessageSent(String msgId) {
		HandonLog.d(LOG_TAG, "onMessageSent - msgId:" + msgId);
        // Forwarded so SDK callers learn which upstream message was delivered.
        HandonSDK.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
		HandonLog.e(LOG_TAG, "onSendError"
				+ " - msgId:" + msgId
				+ ", exception:" + exception.toString()
				);
		HandonSDK.onSendError(msgId, exception);
    }

    private void sendNotification(String title, String messageBody) {
    	// The class of this context is the activity a tap reopens, so without it there is nothing
    	// to open and no notification is shown.
    	Context context = HandonSDK.instance().getContext();

		HandonLog.i(LOG_TAG, "sendNotification"
				+ " - title:" + title
				+ ", body:" + messageBody
				);

        if (context == null) {
            HandonLog.e(LOG_TAG, "MainActivity for FCM notification is null.");
            return;
        }

        // app 의 실행 아이콘 얻기
        int notiIcon = 0;
        String strAppName = "";
        try {
            final PackageManager pm = getPackageManager();
            final ApplicationInfo ai;
                ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                notiIcon = ai.icon;
                // The app label (a resource or literal text) serves as the title when the message
                // has none. If the package lookup fails, the icon stays 0 and the name stays empty.
                strAppName = ai.loadLabel(pm).toString();
                Bundle data = ai.metaData;
                if(data != null)
                {

                    // A "push_icon" meta-data entry overrides the launcher icon. Bundle.getInt
                    // returns 0 for a missing key, so the next check falls back to the app icon.
                    notiIcon = data.getInt("push_icon");

                    if(notiIcon == 0)
                    {
                        notiIcon = ai.icon;
                    }
                }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(title == null || title.isEmpty())
        {
            title = strAppName;
        }

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the activity to the front instead
        // of stacking a new copy on top of it.
        Intent in = new Intent(this, context.getClass());
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE is added from API 23 on,
        // because newer platforms reject pending intents that declare no mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, HandonSDK.RC_FIREBASE_MESSAGING,
                in, PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // A fixed id means each new notification replaces the previous one rather than adding
        // another.
        int notificationId = 0;

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The same id is set on the builder and used for the channel created below, so both must
        // stay the same.
        String channelId = "default_channel_id";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(notiIcon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setTicker(messageBody)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND| Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setSound(defaultSoundUri)
                        .setChannelId(channelId)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The existing channel is looked up first so it is created only once. A channel that
            // already exists keeps its original settings.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null)
            {
                channel = new NotificationChannel(channelId,
                        "Default Channel",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
            }
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
    // [END receive_message]

    // [START refresh_token]
    @Override
    public void onNewToken(String token) {
        HandonLog.d(LOG_TAG, "onTokenRefresh - iid: " + ", token received");
        // The sender id argument is an empty placeholder because only the token is passed on.
        sendRegistrationToServer("", token);
    }
    // [END refresh_token]

    /**
     * Hands the refreshed FCM token over to the SDK.
     *
     * @param senderID Unused.
     * @param token The FCM token.
     */
    private void sendRegistrationToServer(String senderID, String token) {
        HandonSDK.onFCMTokenRefresh(token);
    }

}
