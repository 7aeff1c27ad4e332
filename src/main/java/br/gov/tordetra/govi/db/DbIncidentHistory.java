/*
 * Saves and loads incident history entries in the incidents_histories table, using the DbHelper
 * only to get readable or writable databases. insertIncidentHistory strips a rich text marker from
 * the detail, maps the fields to columns, then calls incidentHistoryExists to choose between
 * updating the row with the same id and inserting a new one. getAllIncidentHistories returns every
 * entry whose ri_number matches a given incident, newest posted date first. The class holds no
 * state, and each method opens and closes its own cursor.
 */
package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.Incident;
import br.gov.tordetra.govi.model.IncidentHistory;

import java.util.ArrayList;
import java.util.List;

abstract class DbIncidentHistory {

	/**
	 * Inserts or updates a given Incident History on table incidents_histories
	 * 
	 * @param dbHelper
	 * @param incidentHistory
	 *             The IncidentHistory object being inserted or updated on the table.
	 */
	final static void insertIncidentHistory(DbHelper dbHelper, IncidentHistory incidentHistory) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		// The stripped detail is written back into the caller's object before the values are
		// built, so both the stored row and the passed IncidentHistory lose the marker; the detail
		// must be non-null or replace throws.
		incidentHistory.setDetail(incidentHistory.getDetail().replace("<!-- RICH TEXT -->", ""));

		values.put(DbItem.IncidentHistory.COLUMN_DETAIL, incidentHistory.getDetail());
		values.put(DbItem.IncidentHistory.COLUMN_OWNER_GROUP, incidentHistory.getOwnerGroup());
		values.put(DbItem.IncidentHistory.COLUMN_ID, incidentHistory.getId());
		values.put(DbItem.IncidentHistory.COLUMN_PERSON_NAME, incidentHistory.getPersonName());
		values.put(DbItem.IncidentHistory.COLUMN_POSTED_DATE, incidentHistory.getPostedDate());
		values.put(DbItem.IncidentHistory.COLUMN_RI_NUMBER, incidentHistory.getRiNumber());

		// atualiza caso o historico ja exista, senao insere
		if (DbIncidentHistory.incidentHistoryExists(dbHelper, incidentHistory)) {
			// Rows are matched by id alone, e.g. id 42 gives the clause id_incident_history = 42,
			// so a history with a known id is overwritten even if its ri_number has changed.
			String updateClause = DbItem.IncidentHistory.COLUMN_ID + " = " + incidentHistory.getId();
			db.update(DbItem.IncidentHistory.TABLE_NAME, values, updateClause, null);
		}
		else {
			db.insert(DbItem.IncidentHistory.TABLE_NAME, DbItem.COLUMN_NULL, values);
		}
	}

	/**
	 * Returns all IncidentHistories from a given Incident.
	 * 
	 * @param dbHelper
	 * @param incident
	 * @return
	 */
	final static List<IncidentHistory> getAllIncidentHistories(DbHelper dbHelper, Incident incident) {
		List<IncidentHistory> incidentHistoryList = new ArrayList<IncidentHistory>();

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.IncidentHistory.TABLE_NAME + " WHERE "
				+ DbItem.IncidentHistory.COLUMN_RI_NUMBER + " = ?" + " ORDER BY "
				+ DbItem.IncidentHistory.COLUMN_POSTED_DATE + " DESC";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(incident.getRiNumber()) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			// Reached only when moveToFirst found a row, so an incident without histories gets an
			// empty list, never null.
			do {
				IncidentHistory incidentHistory = new IncidentHistory();
				// Columns are looked up by name, so the order of columns in the table does not
				// matter here.
				incidentHistory.setDetail(cursor.getString(cursor.getColumnIndex(DbItem.IncidentHistory.COLUMN_DETAIL)));
				incidentHistory.setOwnerGroup(cursor.getString(cursor.getColumnIndex(DbItem.IncidentHistory.COLUMN_OWNER_GROUP)));
				incidentHistory.setId(cursor.getInt(cursor.getColumnIndex(DbItem.IncidentHistory.COLUMN_ID)));
				incidentHistory.setPersonName(cursor.getString(cursor.getColumnIndex(DbItem.IncidentHistory.COLUMN_PERSON_NAME)));
				incidentHistory.setPostedDate(cursor.getLong(cursor.getColumnIndex(DbItem.IncidentHistory.COLUMN_POSTED_DATE)));
				incidentHistory.setRiNumber(cursor.getString(cursor.getColumnIndex(DbItem.IncidentHistory.COLUMN_RI_NUMBER)));

				incidentHistoryList.add(incidentHistory);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return incidents history list
		return incidentHistoryList;
	}

	/**
	 * Returns true when at least one row has the given id; the cursor is closed on both paths
	 * before returning.
	 */
	final static boolean incidentHistoryExists(DbHelper dbHelper, IncidentHistory incidentHistory) {
		// Select All Query
		String query = "SELECT  * FROM " + DbItem.IncidentHistory.TABLE_NAME + " WHERE "
				+ DbItem.IncidentHistory.COLUMN_ID + " = "
				+ incidentHistory.getId();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}

		cursor.close();

		return true;
	}

}
