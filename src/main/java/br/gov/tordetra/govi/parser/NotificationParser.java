/*
 * Parses notification JSON in two shapes. readNotifications reads the "informes" array from an
 * HTTPS response and maps each element with the private readNotificationListJson, which copies
 * only summary keys. For a single notification, the connection overload of
 * readNotificationDetailJson parses the body, turns it back into text and passes it to the String
 * overload. That overload also reads the message and the names in the nested "grupos" array. Both
 * mappings handle id, subject, the three dates, the read flag and type the same way.
 */
package br.gov.tordetra.govi.parser;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.Notification;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public abstract class NotificationParser extends Parser {
    /**
     * Summary mapping only: message and groups are not read, so list entries get neither from this
     * parser.
     */
    private static Notification readNotificationListJson (JsonObject jsonNotification){
        Notification notification = new Notification();

        if (jsonNotification.has("id")) {
            // The id goes through getAsString and then Integer.parseInt, so both 17 and "17" give
            // 17.
            notification.setId(Integer.parseInt(getAsStringOrNull(jsonNotification.get("id"))));
        }
        if (jsonNotification.has("assunto")) {
            notification.setSubject(getAsStringOrNull(jsonNotification.get("assunto")));
        }


        if (jsonNotification.has("dataAlteracao")) {
            notification.setChangeDate(getAsLongOrNull(jsonNotification.get("dataAlteracao")));
        }
        if (jsonNotification.has("dataPostagem")) {
            notification.setPostedDate(getAsLongOrNull(jsonNotification.get("dataPostagem")));
        }
        if (jsonNotification.has("dataValidade")) {
            notification.setExpiresDate(getAsLongOrNull(jsonNotification.get("dataValidade")));
        }
        if (jsonNotification.has("lida")) {
            // A JSON null "lida" maps to false.
            notification.setRead(getAsBooleanOrNull(jsonNotification.get("lida")));
        }

        if (jsonNotification.has("tipo")) {
            notification.setType(getAsStringOrNull(jsonNotification.get("tipo")));
        }

        return notification;

    }

    public static Notification readNotificationDetailJson(HttpsURLConnection connection) throws IOException{
        InputStream in = connection.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );

        JsonParser parser = new JsonParser();
        // The cast requires the body root to be a JSON object; any other root throws
        // ClassCastException.
        JsonObject jsonNotificationDetail = (JsonObject) parser.parse(reader);

        // The tree is turned back into text with toString and parsed again by the String overload,
        // which does all the field mapping.
        return readNotificationDetailJson(jsonNotificationDetail.toString());
    }

    public static Notification readNotificationDetailJson(String notificationDetail) {
        Notification notification = new Notification();
	    // Starts empty so the group loop runs zero times without "grupos", and the notification
	    // always receives a non-null set.
	    JsonArray jsonGroups = new JsonArray();
        JsonParser parser = new JsonParser();
        // Malformed text throws JsonSyntaxException, and a root that is not an object throws
        // ClassCastException.
        JsonObject jsonNotificationDetail = (JsonObject) parser.parse(notificationDetail);

        if (jsonNotificationDetail.has("id")) {
            notification.setId(Integer.parseInt(getAsStringOrNull(jsonNotificationDetail.get("id"))));
        }
        if (jsonNotificationDetail.has("assunto")) {
            notification.setSubject(getAsStringOrNull(jsonNotificationDetail.get("assunto")));
        }

        if (jsonNotificationDetail.has("dataAlteracao")) {
            notification.setChangeDate(getAsLongOrNull(jsonNotificationDetail.get("dataAlteracao")));
        }
        if (jsonNotificationDetail.has("dataPostagem")) {
            notification.setPostedDate(getAsLongOrNull(jsonNotificationDetail.get("dataPostagem")));
        }
        if (jsonNotificationDetail.has("dataValidade")) {
            notification.setExpiresDate(getAsLongOrNull(jsonNotificationDetail.get("dataValidade")));
        }
        if (jsonNotificationDetail.has("lida")) {
            notification.setRead(getAsBooleanOrNull(jsonNotificationDetail.get("lida")));
        }

        if (jsonNotificationDetail.has("tipo")) {
            notification.setType(getAsStringOrNull(jsonNotificationDetail.get("tipo")));
        }
        if (jsonNotificationDetail.has("mensagem")) {
            // Of the two mappings, only this detail mapping reads "mensagem".
            notification.setMessage(getAsStringOrNull(jsonNotificationDetail.get("mensagem")));
        }

        if (jsonNotificationDetail.has("grupos")) {
            jsonGroups = getAsJsonArrayOrNull(jsonNotificationDetail.get("grupos"));
        }

        // Whether groups with equal names merge in this HashSet depends on how Group defines
        // equals and hashCode.
        Set<Group> lista= new HashSet<Group>();

        for(JsonElement grupo : jsonGroups){
            JsonObject jsonGroup = grupo.getAsJsonObject();
            Group group = new Group();

            // Each group entry must be an object with a non-null "nome". Only the name is kept.
            group.setName(jsonGroup.get("nome").getAsString());
            lista.add(group);
        }

        notification.setGroups(lista);

        return notification;
    }

    public static List<Notification> readNotifications(HttpsURLConnection connection) throws IOException{
        InputStream in = connection.getInputStream();
        List<Notification> listaNotifications = new ArrayList<Notification>();

        InputStreamReader reader = new InputStreamReader(in, "UTF-8" );
        JsonParser parser = new JsonParser();
        // The root must be a JSON object. A missing "informes" key gives null, and the method then
        // returns an empty list.
        JsonArray jsonNotifications = ((JsonObject) parser.parse(reader))
                .getAsJsonArray("informes");

        if(jsonNotifications != null)
            for (int i = 0; i < jsonNotifications.size(); i++) {
                JsonObject jsonNotification = jsonNotifications.get(i).getAsJsonObject();
                listaNotifications.add(readNotificationListJson(jsonNotification));
            }

        return listaNotifications;
    }
}
