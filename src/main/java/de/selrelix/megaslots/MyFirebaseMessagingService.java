/*
 * Receives Firebase Cloud Messaging callbacks and only logs them: each new registration token, and
 * the id, notification part and data map of each incoming message. Nothing is shown, stored or
 * forwarded to the app.
 */
package de.selrelix.megaslots;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e("FCM TOKEN", s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());
    }

}
