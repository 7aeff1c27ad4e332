package br.gov.tordetra.govi.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.gov.tordetra.govi.model.Ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * DbTicket class.
 * 
 * Provide methods to manage Ticket data.
 */
abstract class DbTicket {

  /**
   * Insert ticket into database or update it.
   * 
   * @param database
   *          The database.
   * @param ticket
   *          The ticket object that contains all the data.
   */
  static final void insertTicket(DbHelper database, Ticket ticket) {

    SQLiteDatabase db = database.getWritableDatabase();
    ContentValues values = new ContentValues();

    values.put("id_ticket", ticket.getId());
    values.put("classification", ticket.getClassification());
    values.put("created_date", ticket.getCreatedDate());
    values.put("description", ticket.getDescription());
    // This read value is only kept for a new ticket. An update replaces it with the stored value.
    values.put("read", ticket.isRead());
    values.put("solution", ticket.getSolution());
    values.put("status", ticket.getStatus());

    Ticket savedTicket = getTicket(database, ticket.getId());

    // getTicket returns an empty Ticket when nothing is found, so a stored ticket is recognised by
    // a non-null, non-empty id.
    if (savedTicket.getId() != null && !savedTicket.getId().isEmpty()) {
      // update ticket but keep the read status as previously stored
      values.put("read", savedTicket.isRead());
      db.update("tickets", values, "id_ticket=?", new String[] { String.valueOf(ticket.getId()) });
    } else {// create ticket
      db.insert("tickets", "null", values);
    }
  }

  /**
   * Mark the ticket as read.
   * 
   * @param database
   *          The database.
   * @param ticket
   *          The ticket object that contains all the data.
   */
  static final void setTicketRead(DbHelper database, Ticket ticket) {

    SQLiteDatabase db = database.getWritableDatabase();
    ContentValues values = new ContentValues();

    // Every column is copied from the stored row, so only read changes. If the id is not stored,
    // the update matches no rows.
    Ticket savedTicket = getTicket(database, ticket.getId());

    values.put("id_ticket", savedTicket.getId());
    values.put("classification", savedTicket.getClassification());
    values.put("created_date", savedTicket.getCreatedDate());
    values.put("description", savedTicket.getDescription());
    values.put("read", true);
    values.put("solution", savedTicket.getSolution());
    values.put("status", savedTicket.getStatus());

    db.update("tickets", values, "id_ticket=?", new String[] { String.valueOf(ticket.getId()) });
  }

  /**
   * Get list of all tickets in database.
   * 
   * @param database
   *          The database.
   * @return The all tickets.
   */
  static final List<Ticket> getAllTickets(DbHelper database) {
    List<Ticket> allTickets = new ArrayList<Ticket>();
    // Select All Query
    String selectQuery = "SELECT  * FROM tickets ORDER BY created_date DESC;";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    if (cursor.moveToFirst()) {
      do {
        Ticket ticket = readTicketRow(cursor);
        allTickets.add(ticket);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return allTickets;
  }

  /**
   * Get ticket.
   * 
   * @param database
   *          The database.
   * @param id
   *          The id.
   * @return The ticket, or empty object if it is not found.
   */
  static final Ticket getTicket(DbHelper database, String id) {

    // id_ticket is text and is bound as a parameter. Matching is exact here, unlike searchTickets.
    String selectQuery = "SELECT  * FROM tickets WHERE id_ticket = ?";

    SQLiteDatabase db = database.getReadableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });

    Ticket ticket = new Ticket();

    // If no row matches, the empty Ticket created above is returned. Callers check its id to tell
    // whether it was found.
    if (cursor.moveToFirst()) {
      do {
        ticket = readTicketRow(cursor);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return ticket;
  }

  private static Ticket readTicketRow(Cursor cursor) {
    Ticket ticket = new Ticket();
    ticket.setId(cursor.getString(cursor.getColumnIndex("id_ticket")));
    ticket.setClassification(cursor.getString(cursor.getColumnIndex("classification")));
    ticket.setCreatedDate(cursor.getLong(cursor.getColumnIndex("created_date")));
    ticket.setDescription(cursor.getString(cursor.getColumnIndex("description")));
    // Only a stored 1 reads as true; any other value reads as false.
    ticket.setRead(cursor.getInt(cursor.getColumnIndex("read")) == 1);
    ticket.setSolution(cursor.getString(cursor.getColumnIndex("solution")));
    ticket.setStatus(cursor.getString(cursor.getColumnIndex("status")));
    return ticket;
  }

  /**
   * Search a ticket by its id.
   * 
   * @param database
   *          The database
   * @param value
   *          The value to match on field. It can be a substring.
   * @return A list with its matches.
   */
  static final List<Ticket> searchTickets(DbHelper database, String value) {
    List<Ticket> tickets = new ArrayList<Ticket>();
    String selectQuery = "SELECT  * FROM tickets WHERE id_ticket LIKE ? ORDER BY created_date DESC;";

    SQLiteDatabase db = database.getReadableDatabase();
    // The value is wrapped in "%" for a substring match on the id. For example, "12" matches both
    // "A-1203" and "512".
    Cursor cursor = db.rawQuery(selectQuery, new String[] { "%" + value + "%" });

    if (cursor.moveToFirst()) {
      do {
        Ticket ticket = readTicketRow(cursor);
        tickets.add(ticket);
      } while (cursor.moveToNext());
    }

    cursor.close();
    return tickets;
  }
}
