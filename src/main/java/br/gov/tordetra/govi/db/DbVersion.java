package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.Version;

/**
 * <p>
 * DbVersion class.
 * 
 * Provide methods to manage Version data.
 */
abstract class DbVersion {

  /**
   * Insert version infos into database.
   * 
   * @param database
   *          The database.
   * @param version
   *          The version object that contains all the data.
   */
  static final void insertVersion(DbHelper database, Version version) {

    SQLiteDatabase db = database.getWritableDatabase();
    ContentValues values = new ContentValues();

    // Stores the numeric value of the status. Readers turn it back with setStatus(int).
    values.put("id_version", version.getStatus().getValue());
    values.put("updated_date", version.getUpdatedDate());

    // The table holds at most one row: it is cleared before every insert.
    db.execSQL("DELETE FROM version");
    db.insert("version", "null", values);

  }

  static final boolean isVersionUpdated(DbHelper database) {

    Version version = new Version();

    // Select All Query
    String selectQuery = "SELECT  * FROM version";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // On first use, the table is seeded with a default Version. This cursor has already counted
    // zero rows, so the loop below does not run, and the default Version decides the result.
    if (cursor != null && cursor.getCount() == 0){ // version table is empty
      insertVersion(database, version);
    }

    if (cursor.moveToFirst()) {
      do {
        version.setStatus(cursor.getInt(cursor.getColumnIndex("id_version")));
        version.setUpdatedDate(cursor.getString(cursor.getColumnIndex("updated_date")));
      } while (cursor.moveToNext());
    }

    return version.isUpdated();
  }

  /**
   * Get app version status.
   * 
   * @param database
   *          The database.
   * @return The version status.
   */
  static final Version.Status getVersionStatus(DbHelper database) {

    Version version = new Version();
    // Select All Query
    String selectQuery = "SELECT  * FROM version";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.moveToFirst()) {
      do {
        version.setStatus(cursor.getInt(cursor.getColumnIndex("id_version")));
        version.setUpdatedDate(cursor.getString(cursor.getColumnIndex("updated_date")));
      } while (cursor.moveToNext());
    }

    // If the table is empty, this returns the status of a new Version.
    return version.getStatus();
  }

}
