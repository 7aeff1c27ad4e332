/*
 * Handles incoming push messages by reading the "tipo" data field, posting a system notification
 * built from the JSON in the "content" data field, and sending a local broadcast so in-app screens
 * can reload. "INCIDENTE" goes to showIncident, which opens IncidentDetailActivity with the ticket
 * id. Every other value, including a missing one, goes to showNotification, which opens
 * NotificationDetailActivity with the numeric id. Both paths create the same "govi_notification"
 * channel on API 26 and later and post under notification id 0, so each new notification replaces
 * the one already shown.
 */
package br.gov.tordetra.govi.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.activity.IncidentDetailActivity;
import br.gov.tordetra.govi.ui.activity.NotificationDetailActivity;
import br.gov.tordetra.govi.ui.helper.BadgeHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getCanonicalName();

    /**
     * Holds only the broadcast intent for the message being handled; each message overwrites it.
     */
    private Intent intent;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Defaults to empty so that a message without "tipo" reaches the default branch; switching
        // on a null string would throw NullPointerException.
        String tipo = "";

        if (remoteMessage.getData().containsKey("tipo")) {
            tipo = remoteMessage.getData().get("tipo");
        }

        // A data-only message has no notification part, and so no title.
        String title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;

        // INFORME and the default case do the same work. Only INCIDENTE differs, in both target
        // screen and broadcast action.
        switch (tipo) {
            case "INFORME":
                showNotification(this, title, remoteMessage.getData());
                intent = new Intent("updateNotifications");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case "INCIDENTE":
                showIncident(this, title, remoteMessage.getData());
                intent = new Intent("updateIncidents");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            default:
                showNotification(this, title, remoteMessage.getData());
                intent = new Intent("updateNotifications");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
        }
    }

    /**
     * The "content" entry must be a JSON object string. Its "id", when present, must be decimal
     * integer text, because Integer.parseInt throws otherwise and nothing here catches it. A
     * missing "id" leaves 0, and a missing "assunto" leaves an empty ticker and text.
     */
    private void showNotification(Context context, String title, Map<String, String> data) {
        int notificationId = 1;
        // Runs before the content is parsed, so the badge changes even if parsing then throws.
        BadgeHelper.updateBadge(this, getResources(), 1);

        String idString;
        String assunto = "";
        int id = 0;

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(data.get("content"));

        if (jsonObject.has("assunto")) {
            assunto = jsonObject.get("assunto").getAsString();
        }

        if (jsonObject.has("id")) {
            idString = jsonObject.get("id").getAsString();
            id = Integer.parseInt(idString);
        }
        Intent notificationDetail = new Intent(context, NotificationDetailActivity.class);
        // Brings a detail screen that is already in the task back to the top by closing the
        // activities above it, rather than stacking another copy on them.
        notificationDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationDetail.putExtra("id", id);
        notificationDetail.putExtra("content", data.get("content"));

        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent with request code 1 and makes a
        // new one. A tap therefore delivers the newest extras, while the older PendingIntent stops
        // working. showIncident also uses code 1, but it targets a different activity, so the two
        // do not match each other.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationDetail, PendingIntent.FLAG_CANCEL_CURRENT);

        final String govi_notification_channel = "govi_notification";

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, govi_notification_channel)
                .setTicker(assunto)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(assunto)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Calling createNotificationChannel again
        // with the same id does not reset an importance the user has changed, so repeating it on
        // each message keeps user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(govi_notification_channel, "Notificações Govi", importance);

            notificationChannel.setDescription("Avisos a respeito de mudanças, incidentes e informes.");
            notificationChannel.enableLights(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The notify id is 0, not notificationId. Every notification from this service reuses it,
        // so each one replaces the previous one.
        notificationManager.notify(0, notification.build());

    }

    /**
     * The "content" entry must parse to a JSON object. A missing "ticketId" leaves an empty ticker
     * and text. The raw content string travels in the extras alongside the id for the detail
     * screen.
     */
    private void showIncident(Context context, String title, Map<String, String> data) {
        String ticketId = "";

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(data.get("content"));

        if (jsonObject.has("ticketId")) {
            ticketId = jsonObject.get("ticketId").getAsString();
        }

        int notificationId = 1;

        Bundle extras = new Bundle();
        extras.putString("ticketId", ticketId);
        extras.putString("content", data.get("content"));

        Intent incidentDetail = new Intent(context, IncidentDetailActivity.class);
        incidentDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        incidentDetail.putExtras(extras);

        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, incidentDetail, PendingIntent.FLAG_CANCEL_CURRENT);

        String govi_notification_channel = "govi_notification";
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, govi_notification_channel)
                .setTicker(ticketId)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(ticketId)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(govi_notification_channel, "Notificações Govi", importance);

            notificationChannel.setDescription("Avisos a respeito de mudanças, incidentes e informes.");
            notificationChannel.enableLights(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(0, notification.build());
    }

}
