/*
 * Opens the app's SQLite file through one shared SQLiteOpenHelper, defines the schema of eleven
 * tables as CREATE TABLE strings, and builds or rebuilds those tables when the file is created or
 * its version rises. The rest of the class is the public entry point for data access: each method
 * passes this helper to a package-private Db* class that holds the SQL for one area, and those
 * classes call back into it, as DbGroupSubscription does through insertGroup and getGroup. Callers
 * get the helper from getInstance and never construct it.
 */
package br.gov.tordetra.govi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.GroupSubscription;
import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.model.IncidentHistory;
import br.gov.tordetra.govi.model.JanelaMudanca;
import br.gov.tordetra.govi.model.Notification;
import br.gov.tordetra.govi.model.Ticket;
import br.gov.tordetra.govi.model.Version;

import java.util.List;
import java.util.Set;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which erases
     * every stored row.
     */
    public static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "govi.db";
    private static final String TAG = DbHelper.class.getCanonicalName();
    /**
     * Each type constant starts with a space so that "name" + TEXT_TYPE yields "name TEXT" in the
     * CREATE statements.
     */
    public static final String TEXT_TYPE = " TEXT";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String PRIMARY_KEY = " PRIMARY KEY";
    public static final String COMMA_SEP = ",";

    /**
     * The single shared helper through which all Db* classes reach the database.
     */
    private static DbHelper sInstance;

    /**
     * synchronized stops two threads calling at the same moment from creating two helpers, and the
     * application context is kept so that the static field never holds on to an Activity or other
     * short-lived context.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DbHelper(Context context) {
        // A null cursor factory selects the platform's default cursors, while the name and version
        // fix which file is opened and when an upgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Declaring _id as INTEGER PRIMARY KEY makes it the SQLite rowid; name has no uniqueness
     * constraint, so only the upsert in DbGroup keeps one row per name.
     */
    public static final String SQL_CREATE_TABLE_GROUP = "CREATE TABLE groups (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "name" + TEXT_TYPE + COMMA_SEP +
            "description" + TEXT_TYPE + COMMA_SEP +
            "manager" + TEXT_TYPE +
            " )";

    /**
     * Member rows refer to their group by the groups_name text, with one row per member name.
     */
    public static final String SQL_CREATE_TABLE_GROUP_PEOPLE = "CREATE TABLE groups_persons (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "groups_name" + TEXT_TYPE + COMMA_SEP +
            "persons_name" + TEXT_TYPE +
            " )";

    /**
     * The three INTEGER flags hold 1 or 0, and the readers treat any value other than 1 as false.
     */
    public static final String SQL_CREATE_TABLE_GROUP_SUBSCRIPTION = "CREATE TABLE groups_subscriptions (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "groups_name" + TEXT_TYPE + COMMA_SEP +
            "mandatory" + INTEGER_TYPE + COMMA_SEP +
            "muted" + INTEGER_TYPE + COMMA_SEP +
            "subscribed" + INTEGER_TYPE +
            " )";

    /**
     * The column names here must match the keys that the notification queries read and write.
     */
    public static final String SQL_CREATE_TABLE_NOTIFICATION = "CREATE TABLE notifications (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "change_date" + INTEGER_TYPE + COMMA_SEP +
            "expires_date" + INTEGER_TYPE + COMMA_SEP +
            "id_notification" + INTEGER_TYPE + COMMA_SEP +
            "message" + TEXT_TYPE + COMMA_SEP +
            "posted_date" + INTEGER_TYPE + COMMA_SEP +
            "read" + INTEGER_TYPE + COMMA_SEP +
            "subject" + TEXT_TYPE + COMMA_SEP +
            "type" + TEXT_TYPE +
            " )";

    /**
     * Links notifications to groups by group name, one row per pair, using the same name-based
     * scheme as groups_persons.
     */
    public static final String SQL_CREATE_TABLE_NOTIFICATION_GROUP = "CREATE TABLE notifications_groups (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "groups_name" + TEXT_TYPE + COMMA_SEP +
            "notifications_id" + INTEGER_TYPE +
            " )";

    public static final String SQL_CREATE_TABLE_INCIDENT = "CREATE TABLE incidents (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "affected_ic" + TEXT_TYPE + COMMA_SEP +
            "changed_date" + INTEGER_TYPE + COMMA_SEP +
            "classification" + TEXT_TYPE + COMMA_SEP +
            "demand" + TEXT_TYPE + COMMA_SEP +
            "posted_date" + INTEGER_TYPE + COMMA_SEP +
            "maximum_time" + INTEGER_TYPE + COMMA_SEP +
            "consumed_time" + INTEGER_TYPE + COMMA_SEP +
            "ri_number" + TEXT_TYPE + COMMA_SEP +
            "status" + TEXT_TYPE + COMMA_SEP +
            "expires_date" + INTEGER_TYPE +
            " )";

    /**
     * incidents_id is declared TEXT, whereas notifications_id in notifications_groups is INTEGER.
     */
    public static final String SQL_CREATE_TABLE_INCIDENT_GROUP = "CREATE TABLE incidents_groups (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "groups_name" + TEXT_TYPE + COMMA_SEP +
            "incidents_id" + TEXT_TYPE +
            " )";

    public static final String SQL_CREATE_TABLE_INCIDENT_HISTORY = "CREATE TABLE incidents_histories (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "detail" + TEXT_TYPE + COMMA_SEP +
            "owner_group" + TEXT_TYPE + COMMA_SEP +
            "id_incident_history" + INTEGER_TYPE + COMMA_SEP +
            "person_name" + TEXT_TYPE + COMMA_SEP +
            "posted_date" + INTEGER_TYPE + COMMA_SEP +
            "ri_number" + TEXT_TYPE +
            " )";

    public static final String SQL_CREATE_TABLE_JANELA_MUDANCA = "CREATE TABLE janela_mudanca (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "id_janela_mudanca" + INTEGER_TYPE + COMMA_SEP +
            "nome" + TEXT_TYPE + COMMA_SEP +
            "descricao" + TEXT_TYPE + COMMA_SEP +
            "data_inicio" + INTEGER_TYPE + COMMA_SEP +
            "data_termino" + INTEGER_TYPE +
            " )";

    public static final String SQL_CREATE_TABLE_TICKET = "CREATE TABLE tickets (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "classification" + TEXT_TYPE + COMMA_SEP +
            "created_date" + INTEGER_TYPE + COMMA_SEP +
            "description" + TEXT_TYPE + COMMA_SEP +
            "id_ticket" + TEXT_TYPE + COMMA_SEP +
            "read" + INTEGER_TYPE + COMMA_SEP +
            "solution" + TEXT_TYPE + COMMA_SEP +
            "status" + TEXT_TYPE +
            " )";

    /**
     * After concatenation this reads "CREATE TABLE version (_id INTEGER PRIMARY KEY,id_version
     * INTEGER,updated_date INTEGER )", because COMMA_SEP adds no space and the closing " )" adds
     * one before the bracket.
     */
    public static final String SQL_CREATE_TABLE_VERSION = "CREATE TABLE version (" +
            "_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            "id_version" + INTEGER_TYPE + COMMA_SEP +
            "updated_date" + INTEGER_TYPE +
            " )";

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DB created");
        db.execSQL(SQL_CREATE_TABLE_GROUP);
        db.execSQL(SQL_CREATE_TABLE_GROUP_PEOPLE);
        db.execSQL(SQL_CREATE_TABLE_GROUP_SUBSCRIPTION);
        db.execSQL(SQL_CREATE_TABLE_NOTIFICATION);
        db.execSQL(SQL_CREATE_TABLE_NOTIFICATION_GROUP);
        db.execSQL(SQL_CREATE_TABLE_INCIDENT);
        db.execSQL(SQL_CREATE_TABLE_INCIDENT_GROUP);
        db.execSQL(SQL_CREATE_TABLE_JANELA_MUDANCA);
        db.execSQL(SQL_CREATE_TABLE_INCIDENT_HISTORY);
        db.execSQL(SQL_CREATE_TABLE_TICKET);
        db.execSQL(SQL_CREATE_TABLE_VERSION);
    }

    // Any schema change drops all tables and recreates them empty
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "DB updated");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS groups_persons");
        db.execSQL("DROP TABLE IF EXISTS groups_subscriptions");
        db.execSQL("DROP TABLE IF EXISTS notifications");
        db.execSQL("DROP TABLE IF EXISTS notifications_groups");
        db.execSQL("DROP TABLE IF EXISTS incidents");
        db.execSQL("DROP TABLE IF EXISTS incidents_groups");
        db.execSQL("DROP TABLE IF EXISTS incidents_histories");
        db.execSQL("DROP TABLE IF EXISTS janela_mudanca");
        db.execSQL("DROP TABLE IF EXISTS tickets");
        db.execSQL("DROP TABLE IF EXISTS version");
        // Reusing onCreate makes the rebuilt schema match a fresh install exactly.
        onCreate(db);
    }

    /**
     * Saves the group and, when it has members, replaces its member rows; DbGroupSubscription also
     * calls this before it stores a subscription.
     */
    public void insertGroup(Group group) {
        DbGroup.insertGroup(this, group);
    }

    /**
     * Returns a Group with no fields set, not null, when no row matches.
     */
    public Group getGroup(String groupName) {
        return DbGroup.getGroup(this, groupName);
    }

    /**
     * Returns the members of the group whose names contain the given text, sorted in ascending
     * order.
     */
    public List<String> searchGroupPersons(Group group, String name) {
        return DbGroup.searchGroupPersons(this, group, name);
    }

    /**
     * Deletes every subscription row whose subscribed flag is 1; the next method deletes the rows
     * with 0, and each leaves the other set untouched.
     */
    public void clearGroupSubscriptionSubscribed() {
        DbGroupSubscription.clearGroupSubscription(this, true);
    }
    public void clearGroupSubscriptionAvailable() {
        DbGroupSubscription.clearGroupSubscription(this, false);
    }

    /**
     * Also saves the subscription's group, replacing its members when the group carries any.
     */
    public void insertGroupSubscription(GroupSubscription subscription) {
        DbGroupSubscription.insertGroupSubscription(this, subscription);
    }

    /**
     * Each returned subscription has its group and that group's members already loaded.
     */
    public List<GroupSubscription> getGroupSubscriptions(boolean subscribed) {
        return DbGroupSubscription.getGroupSubscriptions(this, subscribed);
    }

    /**
     * Looks up the exact name and returns an empty GroupSubscription rather than null when none is
     * stored.
     */
    public GroupSubscription getGroupSubscription(Group group) {
        return DbGroupSubscription.getGroupSubscription(this, group);
    }

    /**
     * The name must match exactly, including case, and the row must be flagged as subscribed.
     */
    public boolean isGroupSubscriptionSubscribed(Group group) {
        return DbGroupSubscription.isGroupSubscriptionSubscribed(this, group);
    }

    /**
     * Searches group names and descriptions by substring, limited to subscribed groups.
     */
    public List<GroupSubscription> searchSubscribedGroup(String criterio) {
        return DbGroupSubscription.searchSubscribedGroup(this, criterio);
    }

    public void deleteNotification(int notificationId) {
        DbNotification.deleteNotification(this, notificationId);
    }

    /**
     * The two notification insert methods differ only in the boolean they pass to
     * DbNotification.insertNotification: false here, true in the next method.
     */
    public void insertNotificationUnchangedMessage(Notification notification) {
        DbNotification.insertNotification(this, notification, false);
    }

    public void insertNotificationChangedMessage(Notification notification) {
        DbNotification.insertNotification(this, notification, true);
    }

    public List<Notification> getAllNotifications() {
        return DbNotification.getAllNotifications(this);
    }

    public Set<Group> getGroupsFromNotification(int notificationId) {
        return DbNotification.getGroupsFromNotification(this, notificationId);
    }

    public String getNotificationMessage(int notificationId) {
        return DbNotification.getNotificationMessage(this, notificationId);
    }

    public Notification getLastInsertedNotification() {
        return DbNotification.getLastInsertedNotification(this);
    }

    public Notification getNotification(int notificationId) {
        return DbNotification.getNotification(this, notificationId);
    }

    public int getUnreadNotificationsCount() {
        return DbNotification.getUnreadNotificationsCount(this);
    }

    public boolean notificationHasMessage(int notificationId) {
        return DbNotification.notificationHasMessage(this, notificationId);
    }

    public List<Notification> searchNotifications(String criterio) {
        return DbNotification.searchNotifications(this, criterio);
    }

    public void deleteIncident(String riNumber) {
        DbIncident.deleteIncident(this, riNumber);
    }

    public void insertIncident(Incident incident) {
        DbIncident.insertIncident(this, incident);
    }

    public List<Incident> getAllIncidents() {
        return DbIncident.getAllIncidents(this);
    }

    public Incident getFirstInsertedIncident() {
        return DbIncident.getFirstInsertedIncident(this);
    }

    public Set<Group> getGroupsFromIncident(String incidentRiNumber) {
        return DbIncident.getGroupsFromIncident(this, incidentRiNumber);
    }

    public Incident getLastInsertedIncident() {
        return DbIncident.getLastInsertedIncident(this);
    }

    public Incident getIncident(Incident incident) {
        return DbIncident.getIncident(this, incident);
    }

    public boolean incidentExists(Incident incident) {
        return DbIncident.incidentExists(this, incident);
    }

    public List<Incident> searchIncidents(String criterio) {
        return DbIncident.searchIncidents(this, criterio);
    }

    public void insertIncidentHistory(IncidentHistory incidentHistory) {
        DbIncidentHistory.insertIncidentHistory(this, incidentHistory);
    }

    public List<IncidentHistory> getAllIncidentHistories(Incident incident) {
        return DbIncidentHistory.getAllIncidentHistories(this, incident);
    }

    public void deleteJanelaMudanca(int janelaId) {
        DbJanelaMudanca.deleteJanelaMudanca(this, janelaId);
    }

    public void insertJanelaMudanca(JanelaMudanca janelaMudanca) {
        DbJanelaMudanca.insertJanelaMudanca(this, janelaMudanca);
    }

    public List<JanelaMudanca> getAllJanelasMudanca() {
        return DbJanelaMudanca.getAllJanelasMudanca(this);
    }

    public JanelaMudanca getJanelaMudanca(JanelaMudanca janelaMudanca) {
        return DbJanelaMudanca.getJanelaMudanca(this, janelaMudanca);
    }

    public boolean janelaMudancaExists(JanelaMudanca janelaMudanca) {
        return DbJanelaMudanca.janelaMudancaExists(this, janelaMudanca);
    }

    public List<JanelaMudanca> searchJanelasMudanca(String criterio) {
        return DbJanelaMudanca.searchJanelasMudanca(this, criterio);
    }

    public void insertTicket(Ticket ticket) {
        DbTicket.insertTicket(this, ticket);
    }

    public List<Ticket> getAllTickets() {
        return DbTicket.getAllTickets(this);
    }

    public List<Ticket> searchTickets(String criterio) {
        return DbTicket.searchTickets(this, criterio);
    }

    public void setTicketRead(Ticket ticket) {
        DbTicket.setTicketRead(this, ticket);
    }

    public void insertVersion(Version version) {
        DbVersion.insertVersion(this, version);
    }

    public boolean isVersionUpdated() {
        return DbVersion.isVersionUpdated(this);
    }

    public Version.Status getVersionStatus() {
        return DbVersion.getVersionStatus(this);
    }
}
