// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served; messages come from the push
// server): a message as the stand-in FirebaseMessagingService reads it from its intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class RemoteMessage {
    private final String messageId;
    private final Notification notification;
    private final Map<String, String> data = new TreeMap<>();

    /** Extras: "message_id", "notification_title" and "notification_body"; all others are data. */
    RemoteMessage(Bundle extras) {
        messageId = extras.getString("message_id");
        String title = extras.getString("notification_title");
        String body = extras.getString("notification_body");
        notification = title == null && body == null ? null : new Notification(title, body);
        for (String key : extras.keySet()) {
            if (!key.equals("message_id") && !key.startsWith("notification_")) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Override
        public String toString() {
            return "Notification{title=" + title + ", body=" + body + "}";
        }
    }
}
