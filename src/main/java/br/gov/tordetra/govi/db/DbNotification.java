package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.Notification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * DbNotification class.
 * <p>
 * Provide methods to manage Notification data.
 */
abstract class DbNotification {

  /**
   * Delete the notification.
   * 
   * @param database
   *          The database.
   * @param id
   *          Notification id.
   */
  static final void deleteNotification(DbHelper database, int id) {

    SQLiteDatabase db = database.getWritableDatabase();

    // Removes the notification row, then its links to groups. The rows in the groups table stay,
    // even if no other notification uses them.
    db.execSQL("DELETE FROM notifications WHERE id_notification = " + id);
    db.execSQL("DELETE FROM notifications_groups WHERE notifications_id = " + id);

  }

  /**
   * Insert Notification into database.
   * 
   * @param database
   *          The database.
   * @param notification
   *          The Notification object that contains all the data.
   * @param updateMessage
   *          Indicate whether should update Notification message or not.
   */

  static final void insertNotification(DbHelper database, Notification notification, boolean updateMessage) {

    SQLiteDatabase db = database.getWritableDatabase();
    ContentValues values = new ContentValues();

    values.put("change_date", notification.getChangeDate());
    values.put("expires_date", notification.getExpiresDate());
    values.put("id_notification", notification.getId());

    /**
     * Set Message: If the message should not be updated, keep the message already saved in the database, to avoid
     * losing Notification data that had been downloaded in another request.
     */

    if (updateMessage) {
      values.put("message", notification.getMessage());
    } else {
      // The stored message is read back and written again, so the update keeps it. For an id not
      // yet stored, this returns an empty string, so a new row gets "" instead of the incoming
      // message.
      values.put("message", getNotificationMessage(database, notification.getId()));
    }

    values.put("posted_date", notification.getPostedDate());

    // The boolean is stored as 1 or 0. readNotificationRow treats only 1 as read.
    values.put("read", notification.isRead());
    values.put("subject", notification.getSubject());
    values.put("type", notification.getType());

    // Decides between update and insert by id alone, so saving the same id twice changes the one
    // existing row.
    if (notificationExists(database, notification.getId())) { // update Notification
      String where = "id_notification=" + notification.getId();
      db.update("notifications", values, where, null);
    } else {// create Notification
      db.insert("notifications", "null", values);
    }

    // A null or empty group list leaves existing links untouched. This method only adds links and
    // never removes them.
    boolean hasGroups = notification.getGroups() != null && !notification.getGroups().isEmpty();

    if (hasGroups) {
      insertGroups(database, notification, db);
    }

  }

  private static void insertGroups(DbHelper database, Notification notification, SQLiteDatabase db) {
    for (Group group : notification.getGroups()) {
      if (!DbGroup.groupExists(database, group)) database.insertGroup(group);
      // A stored group is kept as it is. The link is checked first, so saving again does not add
      // a duplicate row to notifications_groups.
      if (!groupNotificationExists(database, group.getName(), notification.getId())) {
        insertRelationGroup(notification, db, group);
      }
    }
  }

  private static void insertRelationGroup(Notification notification, SQLiteDatabase db, Group group) {
    ContentValues values = new ContentValues();
    values.put("groups_name", group.getName());
    values.put("notifications_id", notification.getId());

    db.insert("notifications_groups", "null", values);
  }

  /**
   * Get groups associated to Notification.
   * 
   * @param database
   *          The database.
   * @param id
   *          The Notification id.
   * @return All groups associated to Notification, or an empty set if there are none.
   */
  static final Set<Group> getGroupsFromNotification(DbHelper database, int id) {

    Set<Group> allGroups = new HashSet<Group>();

    // Joins the links to the groups table by name. A link whose group row is missing does not
    // appear in the result.
    String selectQuery =
        "SELECT  G.name AS name" + " FROM groups G, "
            + "notifications_groups R" + " WHERE R."
            + "notifications_id = " + id + " AND R."
            + "groups_name = G.name";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.moveToFirst()) {
      do {
        Group group = new Group();
        group.setName(cursor.getString(cursor.getColumnIndex("name")));
        allGroups.add(group);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return allGroups;
  }

  /**
   * Get list of all notifications in database.
   * 
   * @param database
   *          The database.
   * @return The all notifications.
   */
  static final List<Notification> getAllNotifications(DbHelper database) {
    List<Notification> allNotifications = new ArrayList<Notification>();
    // Select All Query
    String selectQuery = "SELECT  * FROM notifications ORDER BY change_date DESC;";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.moveToFirst()) {
      do {
        Notification notification = readNotificationRow(cursor);
        allNotifications.add(notification);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return allNotifications;
  }

  /**
   * Returns the row with the highest id, whatever order the rows were saved in. If the table is
   * empty, it returns a new Notification.
   */
  static final Notification getLastInsertedNotification(DbHelper database) {
    Notification notification = new Notification();
    // Select the notification with the highest id
    String selectQuery = "SELECT  * FROM notifications ORDER BY id_notification DESC LIMIT 1";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.moveToFirst()) {
      do {
        notification = readNotificationRow(cursor);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return notification;
  }

  /**
   * Get notification.
   * 
   * @param database
   *          The database.
   * @param id
   *          The id.
   * @return The notification, or empty object if it is not found.
   */
  static final Notification getNotification(DbHelper database, int id) {
    Notification notification = new Notification();
    String selectQuery = "SELECT  * FROM notifications WHERE id_notification = " + id;

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // If no row matches, the empty Notification created above is returned. The message is never
    // filled in here.
    if (cursor.moveToFirst()) {
      do {
        notification = readNotificationRow(cursor);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return notification;
  }

  /**
   * Maps one row to a Notification, reading columns by name. The message column is not read; use
   * getNotificationMessage for it.
   */
  private static Notification readNotificationRow(Cursor cursor) {
    Notification notification = new Notification();
    notification.setId(cursor.getInt(cursor.getColumnIndex("id_notification")));
    notification.setChangeDate(cursor.getLong(cursor.getColumnIndex("change_date")));
    notification.setExpiresDate(cursor.getLong(cursor.getColumnIndex("expires_date")));
    notification.setPostedDate(cursor.getLong(cursor.getColumnIndex("posted_date")));
    notification.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1);
    notification.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
    notification.setType(cursor.getString(cursor.getColumnIndex("type")));
    return notification;
  }

  /**
   * Get notification message.
   * 
   * @param database
   *          The database.
   * @param id
   *          The id.
   * @return The notification message, or empty if the notification is not found.
   */
  static final String getNotificationMessage(DbHelper database, int id) {
    String message = new String();
    String selectQuery = "SELECT  message FROM notifications WHERE id_notification = " + id;

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // Returns an empty string when the id is not found. A message stored as null comes back as
    // null.
    if (cursor.moveToFirst()) {
      do {
        message = cursor.getString(cursor.getColumnIndex("message"));
      } while (cursor.moveToNext());
    }

    cursor.close();
    return message;
  }

  /**
   * Get total of unread notifications.
   * 
   * @param database
   *          The database.
   * @return Returns total of unread notifications.
   */
  static final int getUnreadNotificationsCount(DbHelper database) {

    String selectQuery = "SELECT  COUNT(*) AS total FROM notifications WHERE read = 0";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    int count = 0;

    // COUNT(*) always returns exactly one row, so count is 0 only when there are no unread
    // notifications.
    if (cursor.moveToFirst()) {
      do {
        count = cursor.getInt(cursor.getColumnIndex("total"));
      } while (cursor.moveToNext());
    }

    cursor.close();
    return count;

  }

  /**
   * Check if relation between notification and group already exists.
   * 
   * @param database
   *          The database.
   * @param groupName
   *          The group name.
   * @param id
   *          The notification id.
   * @return True, if exists, otherwise returns false.
   */
  static final boolean groupNotificationExists(DbHelper database, String groupName, int id) {
    String selectQuery =
        "SELECT  * FROM notifications_groups WHERE groups_name LIKE ? AND notifications_id = " + id;

    SQLiteDatabase db = database.getReadableDatabase();
    // LIKE compares the name case-insensitively for ASCII letters. A "%" or "_" in the name acts
    // as a wildcard.
    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(groupName) });

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }

    cursor.close();
    return false;
  }

  /**
   * Check if notification already exists.
   * 
   * @param database
   *          The database.
   * @param id
   *          The id.
   * @return True, if exists, else return false.
   */
  static final boolean notificationExists(DbHelper database, int id) {
    String selectQuery = "SELECT  * FROM notifications WHERE id_notification = " + id;

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.getCount() > 0) {
      cursor.close();
      return true;
    }

    cursor.close();
    return false;
  }

  /**
   * Check if a notification record has a notification message.
   * 
   * @param database
   *          The database.
   * @param id
   *          The notification id.
   * @return True if notification has a message, otherwise, return false.
   */
  static final boolean notificationHasMessage(DbHelper database, int id) {
    String selectQuery = "SELECT  * FROM notifications WHERE id_notification = " + id;

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.moveToFirst()) {
      String message = cursor.getString(cursor.getColumnIndex("message"));
      // Only the first matching row is checked, and a null or empty message counts as having no
      // message.
      if (message != null && !message.isEmpty()) {
        cursor.close();
        return true;
      }
    }

    cursor.close();

    return false;
  }

  /**
   * Search notification by its subject.
   * 
   * @param database
   *          The database
   * @param value
   *          The value to match on field. It can be a substring.
   * @return A list with its matches.
   */
  static final List<Notification> searchNotifications(DbHelper database, String value) {
    List<Notification> notifications = new ArrayList<Notification>();
    String selectQuery = "SELECT  * FROM notifications WHERE subject LIKE ? ORDER BY change_date DESC;";

    SQLiteDatabase db = database.getReadableDatabase();
    // The value is wrapped in "%" so it can match anywhere in the subject. For example, "net"
    // matches "Network down", since LIKE ignores case for ASCII letters.
    Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + value + "%" });

    if (cursor.moveToFirst()) {
      do {
        Notification notification = readNotificationRow(cursor);
        notifications.add(notification);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return notifications;
  }

}
