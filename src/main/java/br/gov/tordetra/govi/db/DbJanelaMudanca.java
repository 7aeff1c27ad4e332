package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.JanelaMudanca;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private static helpers for janela_mudanca. Rows are identified by id_janela_mudanca,
 * which comes from the object rather than being generated.
 */
abstract class DbJanelaMudanca {

	/**
	 * Deletes by id. An id with no row deletes nothing.
	 */
	final static void deleteJanelaMudanca(DbHelper dbHelper, int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.execSQL("DELETE FROM " + DbItem.JanelaMudanca.TABLE_NAME + " WHERE " + DbItem.JanelaMudanca.COLUMN_ID + " = " + id);

	}

	/**
	 * Upsert keyed by id. The id itself is also written, so on insert the stored row carries the
	 * object's id.
	 */
	final static void insertJanelaMudanca(DbHelper dbHelper, JanelaMudanca janelaMudanca) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(DbItem.JanelaMudanca.COLUMN_ID, janelaMudanca.getId());
		values.put(DbItem.JanelaMudanca.COLUMN_DATA_INICIO, janelaMudanca.getDataInicio());
		values.put(DbItem.JanelaMudanca.COLUMN_DATA_TERMINO, janelaMudanca.getDataTermino());
		values.put(DbItem.JanelaMudanca.COLUMN_NOME, janelaMudanca.getNome());
		values.put(DbItem.JanelaMudanca.COLUMN_DESCRICAO, janelaMudanca.getDescricao());

		// verifica se a janela de mudança já existe
		// insere caso não exista
		if (!DbJanelaMudanca.janelaMudancaExists(dbHelper, janelaMudanca))
			db.insert(DbItem.JanelaMudanca.TABLE_NAME, DbItem.COLUMN_NULL, values);
		else {// ou atualiza caso já exista
			// The update matches every row with this id.
			String whereClause = DbItem.JanelaMudanca.COLUMN_ID + " = " + janelaMudanca.getId();
			db.update(DbItem.JanelaMudanca.TABLE_NAME, values, whereClause, null);
		}

	}

	/**
	 * SELECT * FROM TABLE_JANELA_MUDANCA returns a list with all JanelaMudanca objects, ordered by data_termino.
	 * @param dbHelper
	 * @return
	 */
	final static List<JanelaMudanca> getAllJanelasMudanca(DbHelper dbHelper) {
		// Latest data_termino first. An empty table gives an empty list.
		List<JanelaMudanca> janelaMudancaList = new ArrayList<JanelaMudanca>();

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.JanelaMudanca.TABLE_NAME + " ORDER BY " + DbItem.JanelaMudanca.COLUMN_DATA_TERMINO + " DESC";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				janelaMudancaList.add(DbJanelaMudanca.readJanelaMudancaRow(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return janela mudanca list
		return janelaMudancaList;
	}

	/**
	 * SELECT * FROM TABLE_JANELA_MUDANCA WHERE id_janela_mudanca = janelaMudanca.getId. Returns the stored
	 * JanelaMudanca object.
	 * @param dbHelper
	 * @param janelaMudanca
	 * 
	 * @return
	 */
	final static JanelaMudanca getJanelaMudanca(DbHelper dbHelper, JanelaMudanca janelaMudanca) {
		// Starts from a blank object, so an unknown id returns a blank JanelaMudanca rather than
		// null. With duplicate ids, the last row read wins.
		JanelaMudanca newJanelaMudanca = new JanelaMudanca();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + DbItem.JanelaMudanca.TABLE_NAME + " WHERE " + DbItem.JanelaMudanca.COLUMN_ID + " = "
				+ janelaMudanca.getId();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				newJanelaMudanca = DbJanelaMudanca.readJanelaMudancaRow(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return janela mudanca
		return newJanelaMudanca;
	}

	/**
	 * Checks on db if a JanelaMudanca object is stored. SELECT * FROM TABLE_JANELA_MUDANCA WHERE id_janela_mudanca = id
	 * @param dbHelper
	 * @param janelaMudanca
	 * 
	 * @return If evaluates to true, the object has been found at database. If it evaluates to false, the object
	 *         has not been found at database.
	 */
	final static boolean janelaMudancaExists(DbHelper dbHelper, JanelaMudanca janelaMudanca) {
		// Select All Query
		String query = "SELECT  * FROM " + DbItem.JanelaMudanca.TABLE_NAME + " WHERE " + DbItem.JanelaMudanca.COLUMN_ID + " = " + janelaMudanca.getId();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		// Any matching row counts as found; the rows themselves are not read.
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}

		cursor.close();

		return true;
	}

	/**
	 * Maps the row the cursor points at. The query must select all five columns under their table
	 * names.
	 */
	private static JanelaMudanca readJanelaMudancaRow(Cursor cursor) {
		JanelaMudanca janelaMudanca = new JanelaMudanca();
		janelaMudanca.setId(cursor.getInt(cursor.getColumnIndex(DbItem.JanelaMudanca.COLUMN_ID)));
		janelaMudanca.setNome(cursor.getString(cursor.getColumnIndex(DbItem.JanelaMudanca.COLUMN_NOME)));
		janelaMudanca.setDescricao(cursor.getString(cursor.getColumnIndex(DbItem.JanelaMudanca.COLUMN_DESCRICAO)));
		janelaMudanca.setDataInicio(cursor.getLong(cursor.getColumnIndex(DbItem.JanelaMudanca.COLUMN_DATA_INICIO)));
		janelaMudanca.setDataTermino(cursor.getLong(cursor.getColumnIndex(DbItem.JanelaMudanca.COLUMN_DATA_TERMINO)));
		return janelaMudanca;
	}

	/**
	 *  SELECT * FROM TABLE_JANELA_MUDANCAS where nome LIKE (%wild%) 
	 *  OR descricao LIKE (%wild%) ORDER BY data_termino DESC
	 * @param dbHelper
	 * @param wild
	 * @return List<JanelaMudanca>
	 * 
	 */
	final static List<JanelaMudanca> searchJanelasMudanca(DbHelper dbHelper, String wild) {
		// Substring match on nome or descricao, latest data_termino first. For example, wild
		// "rede" is bound as "%rede%". An empty wild matches every non-null value, and a % or _ in
		// wild acts as a wildcard.
		List<JanelaMudanca> janelaMudancaList = new ArrayList<JanelaMudanca>();

		// Select All Query
		String query = "SELECT  * FROM " + DbItem.JanelaMudanca.TABLE_NAME + " WHERE "
				+ DbItem.JanelaMudanca.COLUMN_NOME + " LIKE ? " + " OR " + DbItem.JanelaMudanca.COLUMN_DESCRICAO
				+ " LIKE ? " + " ORDER BY " + DbItem.JanelaMudanca.COLUMN_DATA_TERMINO + " DESC";

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { "%" + wild + "%", "%" + wild + "%" });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				janelaMudancaList.add(DbJanelaMudanca.readJanelaMudancaRow(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return janela mudanca list
		return janelaMudancaList;
	}

}
