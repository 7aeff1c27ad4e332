/*
 * Reads and writes groups and their member names in two tables, groups and groups_persons, which
 * are linked by the group's name text rather than by _id. insertGroup upserts the group row and
 * then, if the Group carries members, rebuilds its member rows; getGroup loads a row and fills in
 * its members through getGroupPersons. Every method takes the shared DbHelper, opens the database
 * itself and closes its cursor before returning.
 */
package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.Group;

import java.util.ArrayList;
import java.util.List;

abstract class DbGroup {
    /**
     * Upserts by name: groupExists chooses between update and insert, and because SQLite's LIKE
     * ignores ASCII case by default, saving "ops" updates a stored "OPS" row instead of adding a
     * second one.
     */
    static final void insertGroup(DbHelper dbHelper, Group group) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", group.getName());
        values.put("description", group.getDescription());
        values.put("manager", group.getManager());
        if (groupExists(dbHelper, group)) {
            db.update("groups", values, "name LIKE ?", new String[]{String.valueOf(group.getName())});
        } else {
            db.insert("groups", "null", values);
        }
        // A null or empty member list skips the rebuild, so saving a Group without members never
        // deletes member rows already stored.
        boolean hasPersons = group.getPersons() != null && !group.getPersons().isEmpty();
        if (hasPersons) {
            insertGroupPersons(dbHelper, group);
        }
    }

    // Replaces the stored member list of the group with the current one
    static final void insertGroupPersons(DbHelper dbHelper, Group group) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Old rows are removed first so that saving the same list again does not duplicate
        // members; the loop below needs a non-null persons list, which insertGroup checks before
        // calling.
        String query = "DELETE FROM groups_persons WHERE groups_name = ?";
        db.execSQL(query, new Object[]{String.valueOf(group.getName())});
        ContentValues values = new ContentValues();
        for (String entry: group.getPersons()) {
            // One ContentValues is reused, and both keys are overwritten on each pass, so every
            // insert writes the current pair.
            values.put("groups_name", group.getName());
            values.put("persons_name", entry);
            db.insert("groups_persons", "null", values);
        }
    }

    static final boolean groupExists(DbHelper dbHelper, Group group) {
        String selectQuery = "SELECT  * FROM groups WHERE name LIKE ?";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(group.getName())});
        boolean exists = false;
        // Any matching row counts, so duplicate names still give true.
        if (c.getCount() > 0) {
            exists = true;
        }
        c.close();
        return exists;
    }

    static final Group getGroup(DbHelper dbHelper, String groupName) {
        Group group = new Group();
        String selectQuery = "SELECT  * FROM groups" +
                " WHERE name LIKE ?";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(groupName)});
        // When no row matches, the Group comes back as constructed with no setter called; when
        // several match, the fields are overwritten and the last row wins.
        if (c.moveToFirst()) {
            do {
                group.setName(c.getString(c.getColumnIndex("name")));
                group.setDescription(c.getString(c.getColumnIndex("description")));
                group.setManager(c.getString(c.getColumnIndex("manager")));
                List<String> persons = getGroupPersons(dbHelper, group);
                group.setPersons(persons);
            } while (c.moveToNext());
        }
        c.close();
        return group;
    }

    static final List<String> getGroupPersons(DbHelper dbHelper, Group group) {
        List<String> persons = new ArrayList<>();
        String selectQuery = "SELECT  persons_name FROM groups_persons" +
                " WHERE groups_name LIKE ?" +
                " " +
                " ORDER BY persons_name";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(group.getName())});
        if (c.moveToFirst()) {
            do {
                persons.add(c.getString(c.getColumnIndex("persons_name")));
            } while (c.moveToNext());
        }
        c.close();
        return persons;
    }

    static final List<String> searchGroupPersons(DbHelper dbHelper, Group group, String name) {
        List<String> persons = new ArrayList<>();
        String selectQuery =
                "SELECT  persons_name FROM groups_persons" +
                        " WHERE groups_name LIKE ?" +
                        " AND persons_name LIKE ?" +
                        " ORDER BY persons_name";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The text is wrapped in % wildcards for a substring match, so "ana" finds both "Ana" and
        // "Mariana", returned in ascending order.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(group.getName()), "%" + name + "%"});
        if (c.moveToFirst()) {
            do {
                persons.add(c.getString(c.getColumnIndex("persons_name")));
            } while (c.moveToNext());
        }
        c.close();
        return persons;
    }
}
