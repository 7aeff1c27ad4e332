/*
 * Syncs notifications between a REST endpoint and the local store and answers the notification
 * screens from that store. List fetches store each parsed entry through insertNotification, which
 * uses the store's unchanged-message insert. getDetailsNotification fetches one notification,
 * stores it through the changed-message insert, and then reads it back. Each fetch retries once
 * after a 401 when the security service refreshes the token, guarded by the inherited retrying
 * flag. The list methods return the stored list whether or not the request succeeded.
 */
package br.gov.tordetra.govi.service;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.Notification;
import br.gov.tordetra.govi.parser.NotificationParser;
import br.gov.tordetra.govi.ui.helper.NetworkHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class GoviNotificationService extends GoviService {

    private static final String TAG = GoviNotificationService.class.getCanonicalName();
    private HttpsURLConnection urlConnection;
    private int statusCode;
    private String path;

    /**
     * Scratch field shared by getDetailsNotification, insertNotificationDetail and
     * getNewNotifications. insertNotificationDetail leaves the parsed detail here, and
     * getDetailsNotification may return it.
     */
    private Notification notification;
    private List<Notification> listNotifications;

    private GoviSecurityService goviSecurityService = new GoviSecurityService(getContext(), getCurrentResources());

    public GoviNotificationService(Context context, Resources currentResources) {
        super(context, currentResources);
    }

    /**
     * Returns the stored notification when the store has a message for the id. Otherwise it
     * returns the parsed network detail if a fetch succeeded, or an empty Notification.
     */
    public Notification getDetailsNotification(Notification selectedMessage) {

        notification = new Notification();

        if (NetworkHelper.isConnected(getContext())) {

                try {
                    urlConnection = getUrlConnection("/servico/rest/v1/informe/" + selectedMessage.getId());

                    statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpsURLConnection.HTTP_OK) {
                        insertNotificationDetail(urlConnection);
                    }

                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            // The retry returns the rerun's result directly. The finally block
                            // clears retrying before the value is handed back.
                            return getDetailsNotification(selectedMessage);
                        } finally {
                            retrying = false;
                        }
                    }

                } catch (final IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        } else {
            // When offline, a notification that arrived by push is stored as received, so it is in
            // the store before the lookup below.
            if (selectedMessage.isPushNotification()) {
                insertNotification(selectedMessage);
            }
        }

        // Example: if a fetch succeeded but the store still reports no message for this id, the
        // detail parsed by insertNotificationDetail is returned unchanged.
        if (getDb().notificationHasMessage(selectedMessage.getId())) {
            notification = getDb().getNotification(selectedMessage.getId());
        }

        return notification;
    }

    /**
     * Same joining as for incidents: names separated by ", ", with nothing after the last one and
     * an empty string for no groups.
     */
    public String getNotificationGroupsList(int notificationId) {
        StringBuilder groupsList = new StringBuilder();

        Set<Group> groups = getDb().getGroupsFromNotification(notificationId);
        int cont = 0;

        for (Group g : groups) {
            groupsList.append(g.getName());
            if (cont != (groups.size() - 1))
                groupsList.append(", ");
            cont++;
        }
        return groupsList.toString();
    }

    public String getNotificationMessage(int notificationId) {
        return getDb().getNotificationMessage(notificationId);
    }

    /**
     * Overwrites the shared notification field as well as storing the detail, which is how
     * getDetailsNotification can return the parsed result.
     */
    private void insertNotificationDetail(HttpsURLConnection urlConnection) throws IOException {

        notification = NotificationParser.readNotificationDetailJson(urlConnection);

        getDb().insertNotificationChangedMessage(notification);
    }


    public List<Notification> getNewNotifications() {

        if (NetworkHelper.isConnected(getContext())) {

                try {
                    // Realiza uma consulta no BD e pega a ultima notification
                    // inserida
                    notification = getDb().getLastInsertedNotification();

                    // If the store is empty and the read above returned null, this dereference is
                    // caught by the generic handler and only the cached list is returned.
                    path = "/servico/rest/v1/informe?atualizado_apos=" + notification.getChangeDate();
                    urlConnection = getUrlConnection(path);

                    statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK)
                        insertNotificationList(urlConnection);
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            getNewNotifications();
                        } finally {
                            retrying = false;
                        }
                    }

                } catch (final IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

        return getDb().getAllNotifications();
    }


    /**
     * Reads the whole response before inserting, so a parser exception leaves the store untouched.
     */
    private void insertNotificationList(HttpsURLConnection urlConnection) throws IOException {

        List<Notification> notifications = NotificationParser.readNotifications(urlConnection);

        for (Notification n : notifications) {
            insertNotification(n);
        }
    }

    /**
     * Public because getDetailsNotification also uses it, while offline, to store push
     * notifications.
     */
    public void insertNotification(Notification notification) {

        getDb().insertNotificationUnchangedMessage(notification);
    }

    /**
     * Same walk as for incidents, matched by id instead: returns the entry after the match, or
     * null when the match is last or absent.
     */
    public Notification getNextNotification(Notification currentNotification) {
        boolean found = false;
        Notification nextNotification = null;
        listNotifications = getDb().getAllNotifications();
        for (int i = 0; i < listNotifications.size(); i++) {
            if (found) return listNotifications.get(i);
            if (listNotifications.get(i).getId() == currentNotification.getId())
                found = true;
        }

        return nextNotification;
    }

    /**
     * Downloads the full list, stores every entry, and returns the stored list; offline or on
     * failure it returns the store's current contents.
     */
    public List<Notification> getNotifications() {

        if (NetworkHelper.isConnected(getContext())) {

                try {
                    urlConnection = getUrlConnection("/servico/rest/v1/informe");

                    statusCode = urlConnection.getResponseCode();

                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        insertNotificationList(urlConnection);
                    }

                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retrying && goviSecurityService.refreshToken()) {
                        retrying = true;
                        try {
                            getNotifications();
                        } finally {
                            retrying = false;
                        }
                    }

                } catch (final IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return getDb().getAllNotifications();
    }

    /**
     * Returns the entry just before the matching id, null when the match is first, and the last
     * stored notification when no id matches.
     */
    public Notification getPreviousNotification(Notification currentNotification) {
        Notification previousNotification = null;
        listNotifications = getDb().getAllNotifications();
        for (int i = 0; i < listNotifications.size(); i++) {
            if (listNotifications.get(i).getId() == currentNotification.getId())
                return previousNotification;
            previousNotification = listNotifications.get(i);
        }

        return previousNotification;
    }

    public List<Notification> getCachedNotifications() {
        return getDb().getAllNotifications();
    }

    /**
     * Counted by the store, with no network request.
     */
    public int getUnreadNotificationsCount() {

        return getDb().getUnreadNotificationsCount();

    }

    public List<Notification> searchNotifications(String text) {
        return getDb().searchNotifications(text);
    }

    public void deleteNotification(int notificationId) {
        getDb().deleteNotification(notificationId);
    }

}
