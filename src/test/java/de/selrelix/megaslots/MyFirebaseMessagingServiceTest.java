/*
 * Drives the messaging service with the two intent actions FirebaseMessagingService handles. A
 * new-token intent has its token logged under "FCM TOKEN". Each messaging event is logged as three
 * lines under "MyFMService": message id, notification and data.
 */
package de.selrelix.megaslots;

import static de.selrelix.megaslots.LaunchedGame.logs;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void newTokensAndMessagesAreLogged() {
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "t-1"))
                .create().startCommand(0, 1);
        assertEquals(Collections.singletonList("t-1"), logs("FCM TOKEN"));

        // Here notification_title becomes the notification's title and coins lands in the data
        // map; message_id appears in neither. The second message has only an id, so it logs a null
        // notification and an empty data map.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message_id", "m-1")
                        .putExtra("notification_title", "Bonus").putExtra("coins", "500"))
                .create().startCommand(0, 2);
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("message_id", "m-2"))
                .create().startCommand(0, 3);
        // Each message logs its three lines in order, and m-1's lines all come before m-2's.
        assertEquals(Arrays.asList("FCM Message Id: m-1",
                "FCM Notification Message: Notification{title=Bonus, body=null}", "FCM Data Message: {coins=500}",
                "FCM Message Id: m-2", "FCM Notification Message: null", "FCM Data Message: {}"), logs("MyFMService"));
    }
}
