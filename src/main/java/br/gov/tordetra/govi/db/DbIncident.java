package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.Incident;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package-private, abstract and holding only static methods, so it serves as a namespace for
 * incident queries and is never instantiated. Incidents are keyed by ri_number throughout, not by
 * the BaseColumns _ID.
 */
abstract class DbIncident {

	/**
	 * Deletes an Incident from table incidents, also their associated histories and group links.
	 * @param dbHelper
	 * @param riNumber
	 */
	final static void deleteIncident(DbHelper dbHelper, String riNumber) {
		// Removes the incident row, every history row with the same ri_number, and every group
		// link whose incidents_id holds that ri_number. A value with no matching rows deletes
		// nothing and raises no error.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.execSQL("DELETE FROM " + DbItem.Incident.TABLE_NAME + " WHERE " + DbItem.Incident.COLUMN_RI_NUMBER + " = ?",
				new String[] { String.valueOf(riNumber) });

		db.execSQL("DELETE FROM " + DbItem.IncidentHistory.TABLE_NAME + " WHERE "
				+ DbItem.IncidentHistory.COLUMN_RI_NUMBER + " = ?", new String[] { String.valueOf(riNumber) });

		// Links store the ri_number text in incidents_id (see insertRelationGroup), so the same
		// bound value matches here.
		db.execSQL("DELETE FROM " + DbItem.IncidentGroup.TABLE_NAME + " WHERE "
				+ DbItem.IncidentGroup.COLUMN_INCIDENTS_ID + " = ?", new String[] { String.valueOf(riNumber) });
	}

	/**
	 * Inserts or updates a given Incident on table Incidents. If the incident has groups, also links them to the
	 * incident.
	 * 
	 * @param dbHelper
	 * @param incident
	 *            The Incident object being inserted or updated on the table.
	 */
	final static void insertIncident(DbHelper dbHelper, Incident incident) {
		// Upsert keyed by ri_number: a separate existence query decides between insert and update.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		// The marker is removed before the values are built, so the stored demand never contains it.
		incident.setDemand(incident.getDemand().replace("<!-- RICH TEXT -->", ""));

		values.put(DbItem.Incident.COLUMN_AFFECTED_IC, incident.getAffectedIc());
		values.put(DbItem.Incident.COLUMN_CHANGED_DATE, incident.getChangedDate());
		values.put(DbItem.Incident.COLUMN_CLASSIFICATION, incident.getClassification());
		values.put(DbItem.Incident.COLUMN_DEMAND, incident.getDemand());
		values.put(DbItem.Incident.COLUMN_EXPIRES_DATE, incident.getExpiresDate());
		values.put(DbItem.Incident.COLUMN_POSTED_DATE, incident.getPostedDate());
		values.put(DbItem.Incident.COLUMN_RI_MAXIMUM_TIME, incident.getMaximumTime());
		values.put(DbItem.Incident.COLUMN_RI_CONSUMED_TIME, incident.getConsumedTime());
		values.put(DbItem.Incident.COLUMN_RI_NUMBER, incident.getRiNumber());
		values.put(DbItem.Incident.COLUMN_RI_STATUS, incident.getStatus());

		// verifica se incidente já existe
		// insere caso não exista
		if (!DbIncident.incidentExists(dbHelper, incident))
			db.insert(DbItem.Incident.TABLE_NAME, DbItem.COLUMN_NULL, values);
		else {// ou atualiza caso já exista
			// The update matches every row with this ri_number, so all such rows receive the same
			// values.
			String whereClause = DbItem.Incident.COLUMN_RI_NUMBER + " = ?";
			db.update(DbItem.Incident.TABLE_NAME, values, whereClause,
					new String[] { String.valueOf(incident.getRiNumber()) });
		}

		// A null or empty group set leaves existing links untouched. Links are only ever added
		// here, never removed, so a group dropped from the incident stays linked.
		boolean hasGroups = (incident.getGroups() != null && !incident.getGroups().isEmpty());

		if (hasGroups)
			DbIncident.insertGroups(dbHelper, incident, db);
	}

	/**
	 * Each group is stored in the groups table first so the join in getGroupsFromIncident can find
	 * it. The link is written only when no matching one exists, keeping one row per group and
	 * incident pair.
	 */
	private static void insertGroups(DbHelper dbHelper, Incident incident, SQLiteDatabase db) {
		/*
		 * Percorre os grupos do incidente atual
		 */
		for (Group group : incident.getGroups()) {
			// insere o grupo na tabela DbItem.Group (caso nao exista)
			if (!DbGroup.groupExists(dbHelper, group)) dbHelper.insertGroup(group);
			// verifica se ja nao existe o relacionamento entre o grupo e o
			// incidente
			if (!DbIncident.groupIncidentExists(dbHelper, group.getName(), incident.getRiNumber()))
				DbIncident.insertRelationGroup(incident, db, group);
		}
	}

	/**
	 * incidents_id receives the ri_number text, which is the value deleteIncident and
	 * getGroupsFromIncident match on.
	 */
	private static void insertRelationGroup(Incident incident, SQLiteDatabase db, Group group) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(DbItem.IncidentGroup.COLUMN_GROUPS_NAME, group.getName());
		contentValues.put(DbItem.IncidentGroup.COLUMN_INCIDENTS_ID, incident.getRiNumber());
		db.insert(DbItem.IncidentGroup.TABLE_NAME, DbItem.COLUMN_NULL, contentValues);
	}

	/**
	 * Returns a set o all groups associated to a given incident.
	 * @param dbHelper
	 * @param incidentId
	 * @return
	 */
	final static Set<Group> getGroupsFromIncident(DbHelper dbHelper, String incidentId) {
		// Returns an empty set when the incident has no links. A link whose group name has no row
		// in groups is dropped by the join.
		Set<Group> groups = new HashSet<Group>();

		// Select All Query
		String query = "SELECT  G." + DbItem.Group.COLUMN_NAME + " AS " + DbItem.Group.COLUMN_NAME + " FROM "
				+ DbItem.Group.TABLE_NAME + " G, " + DbItem.IncidentGroup.TABLE_NAME + " R  WHERE R."
				+ DbItem.IncidentGroup.COLUMN_INCIDENTS_ID + " = ? AND R."
				+ DbItem.IncidentGroup.COLUMN_GROUPS_NAME + " = G." + DbItem.Group.COLUMN_NAME;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(incidentId) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Group group = new Group();
				// The select aliases G.name AS name so getColumnIndex finds the plain column name.
				group.setName(cursor.getString(cursor.getColumnIndex(DbItem.Group.COLUMN_NAME)));
				groups.add(group);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return groups list
		return groups;
	}

	/**
	 * The group name is compared with LIKE, so ASCII letters match regardless of case and any % or
	 * _ in the name acts as a wildcard. Returns true when at least one link row matches.
	 */
	final static boolean groupIncidentExists(DbHelper dbHelper, String name, String riNumber) {

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.IncidentGroup.TABLE_NAME + " WHERE "
				+ DbItem.IncidentGroup.COLUMN_GROUPS_NAME + " LIKE ? AND "
				+ DbItem.IncidentGroup.COLUMN_INCIDENTS_ID + " = ?";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(name), String.valueOf(riNumber) });

		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}

		cursor.close();

		return true;
	}

	/**
	 * SELECT * FROM TABLE_INCIDENT returns a list with all incidents from table incidents.
	 * @param dbHelper
	 * @return
	 * 
	 */
	final static List<Incident> getAllIncidents(DbHelper dbHelper) {
		// Newest posted_date first. An empty table gives an empty list.
		List<Incident> incidentList = new ArrayList<Incident>();

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.Incident.TABLE_NAME + " ORDER BY " + DbItem.Incident.COLUMN_POSTED_DATE
				+ " DESC";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				incidentList.add(DbIncident.readIncidentRow(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return incidents list
		return incidentList;
	}

	/**
	 * SELECT * FROM TABLE_INCIDENT WHERE ri_number = incident.getRiNumber. Returns a full incident object from table
	 * Incidents, including its incident history.
	 * @param dbHelper
	 * @param incident
	 * 
	 * @return
	 */
	final static Incident getIncident(DbHelper dbHelper, Incident incident) {
		// Starts from a blank Incident, so when no row matches, a blank object is returned rather
		// than null. If several rows share the ri_number, the last one read wins.
		Incident newIncident = new Incident();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + DbItem.Incident.TABLE_NAME + " WHERE "
				+ DbItem.Incident.COLUMN_RI_NUMBER + " = ?";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(incident.getRiNumber()) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				newIncident = DbIncident.readIncidentRow(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// Histories are looked up by the returned object's ri_number. On a miss this is the blank
		// object's value, not the one passed in.
		newIncident.setHistory(dbHelper.getAllIncidentHistories(newIncident));

		// return full incident
		return newIncident;
	}

	/**
	 * SELECT * FROM TABLE_INCIDENT ORDER BY ri_number ASC LIMIT 1 Returns the first inserted incident on incidents
	 * table.
	 * @param dbHelper
	 * @return
	 */
	final static Incident getFirstInsertedIncident(DbHelper dbHelper) {
		// Picks the lowest ri_number, not the earliest insert. It matches insertion order only
		// when ri numbers grow as incidents are added. An empty table yields a blank Incident.
		Incident incident = new Incident();

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.Incident.TABLE_NAME + " ORDER BY " + DbItem.Incident.COLUMN_RI_NUMBER
				+ " ASC LIMIT 1";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				incident = DbIncident.readIncidentRow(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return incidents list
		return incident;
	}

	/**
	 * SELECT * FROM TABLE_INCIDENT ORDER BY ri_number DESC LIMIT 1 Returns the last inserted incident on incidents
	 * table.
	 * @param dbHelper
	 * @return
	 */
	final static Incident getLastInsertedIncident(DbHelper dbHelper) {
		// Picks the highest ri_number. An empty table yields a blank Incident, not null.
		Incident incident = new Incident();

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.Incident.TABLE_NAME + " ORDER BY " + DbItem.Incident.COLUMN_RI_NUMBER
				+ " DESC LIMIT 1";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				incident = DbIncident.readIncidentRow(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return incidents list
		return incident;
	}

	/**
	 * Checks on db if an incident is stored. SELECT * FROM TABLE_INCIDENT WHERE ri_number = """
	 * @param dbHelper
	 * @param incident
	 * 
	 * @return If evaluates to true, the incident has been found at database. If it evaluates to false, the incident
	 *         has not been found at database.
	 */
	final static boolean incidentExists(DbHelper dbHelper, Incident incident) {

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.Incident.TABLE_NAME + " WHERE "
				+ DbItem.Incident.COLUMN_RI_NUMBER + " = ?";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(incident.getRiNumber()) });

		// Any matching row counts as found; the rows themselves are not read.
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}

		cursor.close();

		return true;
	}

	/**
	 * Maps the row the cursor currently points at; the caller positions it. Columns are looked up
	 * by name, so the query must select all ten incident columns under their table names.
	 */
	private static Incident readIncidentRow(Cursor cursor) {
		Incident incident = new Incident();
		incident.setAffectedIc(cursor
				.getString(cursor.getColumnIndex(DbItem.Incident.COLUMN_AFFECTED_IC)));
		incident.setChangedDate(cursor.getLong(cursor
				.getColumnIndex(DbItem.Incident.COLUMN_CHANGED_DATE)));
		incident.setClassification(cursor.getString(cursor
				.getColumnIndex(DbItem.Incident.COLUMN_CLASSIFICATION)));
		incident.setConsumedTime(cursor.getInt(cursor
				.getColumnIndex(DbItem.Incident.COLUMN_RI_CONSUMED_TIME)));
		incident.setDemand(cursor.getString(cursor.getColumnIndex(DbItem.Incident.COLUMN_DEMAND)));
		incident.setExpiresDate(cursor.getLong(cursor
				.getColumnIndex(DbItem.Incident.COLUMN_EXPIRES_DATE)));
		incident.setMaximumTime(cursor.getInt(cursor
				.getColumnIndex(DbItem.Incident.COLUMN_RI_MAXIMUM_TIME)));
		incident.setPostedDate(cursor.getLong(cursor
				.getColumnIndex(DbItem.Incident.COLUMN_POSTED_DATE)));
		incident.setRiNumber(cursor.getString(cursor
				.getColumnIndex(DbItem.Incident.COLUMN_RI_NUMBER)));
		incident.setStatus(cursor.getString(cursor.getColumnIndex(DbItem.Incident.COLUMN_RI_STATUS)));
		return incident;
	}

	/**
	 *  SELECT * FROM TABLE_INCIDENT where classification LIKE (%wild%) 
	 *  OR ri_number LIKE (%wild%) ORDER BY posted_date DESC
	 * @param dbHelper
	 * @param wild
	 * @return List<Incident>
	 * 
	 */
	final static List<Incident> searchIncidents(DbHelper dbHelper, String wild) {
		// Substring match on classification or ri_number, newest posted first. For example, wild
		// "123" is bound as "%123%". An empty wild becomes "%%", which matches every non-null
		// value. A % or _ inside wild acts as a wildcard.
		List<Incident> incidentList = new ArrayList<Incident>();

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.Incident.TABLE_NAME + " WHERE "
				+ DbItem.Incident.COLUMN_CLASSIFICATION + " LIKE ? " + " OR " + DbItem.Incident.COLUMN_RI_NUMBER
				+ " LIKE ? " + " ORDER BY " + DbItem.Incident.COLUMN_POSTED_DATE + " DESC";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { "%" + wild + "%", "%" + wild + "%" });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				incidentList.add(DbIncident.readIncidentRow(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return incidents list
		return incidentList;
	}

}
