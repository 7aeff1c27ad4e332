/*
 * Keeps one subscription row per group name in groups_subscriptions with three 0/1 flags, and
 * rebuilds GroupSubscription objects by loading each row's group back through DbHelper. Writes go
 * through insertGroupSubscription, which saves the group first so that later reads can find it by
 * name; bulk clearing removes every row in one subscribed state. Readers turn each flag into a
 * boolean by comparing the integer with 1, and they call dbHelper.getGroup for each row, which
 * also loads the group's members.
 */
package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.GroupSubscription;

import java.util.ArrayList;
import java.util.List;

abstract class DbGroupSubscription {
    static final void clearGroupSubscription(DbHelper dbHelper, boolean subscribed) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "DELETE FROM groups_subscriptions" +
                " WHERE subscribed = " + ((subscribed) ? 1 : 0);
        db.execSQL(query);
    }

    // Stores the group as well, then inserts or updates its subscription row
    static final void insertGroupSubscription(DbHelper dbHelper, GroupSubscription subscription) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Group group = subscription.getGroup();
        // The group row is written first so that getGroup can find it by name when subscriptions
        // are read back; this also replaces the group's member list when it has members.
        dbHelper.insertGroup(group);
        values.put("groups_name", group.getName());
        // Android stores these booleans as 1 or 0, which matches the == 1 checks in the readers.
        values.put("subscribed", subscription.isSubscribed());
        values.put("mandatory", subscription.isMandatory());
        values.put("muted", subscription.isMuted());
        // The existence check and the update both match the name with LIKE, so each name keeps one
        // row and later saves overwrite its flags.
        if (groupSubscriptionExists(dbHelper, subscription)) {
            db.update("groups_subscriptions", values, "groups_name LIKE ?", new String[]{String.valueOf(group.getName())});
        } else {
            db.insert("groups_subscriptions", "null", values);
        }
    }

    static final List<GroupSubscription> getGroupSubscriptions(DbHelper dbHelper, boolean subscribed) {
        List<GroupSubscription> subscriptions = new ArrayList<>();
        String selectQuery = "SELECT  * FROM groups_subscriptions" +
                " WHERE subscribed = " + ((subscribed) ? 1 : 0) +
                " ORDER BY groups_name DESC";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                GroupSubscription subscription = new GroupSubscription();
                // Each row costs further queries, because getGroup reads the group and then its
                // member names.
                subscription.setGroup(dbHelper.getGroup(c.getString(c.getColumnIndex("groups_name"))));
                subscription.setSubscribed(c.getInt(c.getColumnIndex("subscribed")) == 1);
                subscription.setMandatory(c.getInt(c.getColumnIndex("mandatory")) == 1);
                subscription.setMuted(c.getInt(c.getColumnIndex("muted")) == 1);
                subscriptions.add(subscription);
            } while (c.moveToNext());
        }
        c.close();
        return subscriptions;
    }

    static final boolean groupSubscriptionExists(DbHelper dbHelper, GroupSubscription subscription) {
        String selectQuery = "SELECT  * FROM groups_subscriptions" +
                " WHERE groups_name LIKE ?";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(subscription.getGroup().getName())});
        boolean exists = false;
        if (c.getCount() > 0) {
            exists = true;
        }
        c.close();
        return exists;
    }

    static final GroupSubscription getGroupSubscription(DbHelper dbHelper, Group group) {
        GroupSubscription subscription = new GroupSubscription();
        // Matches the name with =, which is case-sensitive in SQLite, so "ops" does not find a row
        // saved as "OPS".
        String selectQuery = "SELECT  * FROM groups_subscriptions" +
                " WHERE groups_name = ?";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(group.getName())});
        // With no matching row, the GroupSubscription comes back as constructed with no group set;
        // with several rows, the last one wins.
        if (c.moveToFirst()) {
            do {
                subscription.setGroup(dbHelper.getGroup(c.getString(c.getColumnIndex("groups_name"))));
                subscription.setSubscribed(c.getInt(c.getColumnIndex("subscribed")) == 1);
                subscription.setMandatory(c.getInt(c.getColumnIndex("mandatory")) == 1);
                subscription.setMuted(c.getInt(c.getColumnIndex("muted")) == 1);
            } while (c.moveToNext());
        }
        c.close();
        return subscription;
    }

    static final boolean isGroupSubscriptionSubscribed(DbHelper dbHelper, Group group) {
        String selectQuery = "SELECT  * FROM groups_subscriptions" +
                " WHERE groups_name = ?" +
                " AND subscribed = 1";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(group.getName())});
        boolean subscribed = false;
        // True only when a row with this exact name has subscribed = 1; an unsubscribed row and a
        // missing row both give false.
        if (c.getCount() > 0) {
            subscribed = true;
        }
        c.close();
        return subscribed;
    }

    static final List<GroupSubscription> searchSubscribedGroup(DbHelper dbHelper, String criterio) {
        List<GroupSubscription> subscriptions = new ArrayList<>();
        // The join on GS.groups_name = G.name lets the search text match either the group name or
        // its description; only subscribed rows are kept, sorted by name in descending order.
        String selectQuery = "SELECT  GS.groups_name,GS.muted,GS.subscribed,GS.mandatory FROM groups_subscriptions GS,groups G WHERE (GS.groups_name LIKE ? OR G.description LIKE ?) AND GS.subscribed = 1 AND GS.groups_name = G.name ORDER BY GS.groups_name DESC;";
        // The text is matched as a substring, so "net" finds a group named "NETWORK" or one whose
        // description contains "internet".
        String pattern = "%" + criterio + "%";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{pattern, pattern});
        if (c.moveToFirst()) {
            do {
                GroupSubscription subscription = new GroupSubscription();
                subscription.setGroup(dbHelper.getGroup(c.getString(c.getColumnIndex("groups_name"))));
                subscription.setSubscribed(c.getInt(c.getColumnIndex("subscribed")) == 1);
                subscription.setMandatory(c.getInt(c.getColumnIndex("mandatory")) == 1);
                subscription.setMuted(c.getInt(c.getColumnIndex("muted")) == 1);
                subscriptions.add(subscription);
            } while (c.moveToNext());
        }
        c.close();
        return subscriptions;
    }
}
