/*
 * Gathers the table and column names of the app's SQLite schema, one nested abstract class per
 * table, so that data access classes such as DbIncident, DbIncidentHistory and DbJanelaMudanca
 * build their SQL and ContentValues from the same strings. Each nested class implements
 * BaseColumns and so also inherits its _ID and _COUNT names. The link tables relate rows by a
 * group name column plus the other side's key. The two loose constants at the end serve totals and
 * the null column hack argument of inserts.
 */
package br.gov.tordetra.govi.db;

import android.provider.BaseColumns;

public class DbItem {
	/**
	 * Groups table definition
	 */
	public static abstract class Group implements BaseColumns {
		public static final String TABLE_NAME = "groups";
		public static final String COLUMN_DESCRIPTION = "description";
		public static final String COLUMN_MANAGER = "manager";
		/**
		 * The group name is the value link tables keep in their groups_name columns, and
		 * DbIncident joins incidents_groups to groups on it.
		 */
		public static final String COLUMN_NAME = "name";
	}

	/**
	 * GroupPerson table definition
	 */
	public static abstract class GroupPerson implements BaseColumns {
		public static final String TABLE_NAME = "groups_persons";
		/**
		 * GroupPerson rows pair a group name with a person name, so the link is by names rather
		 * than by numeric ids.
		 */
		public static final String COLUMN_GROUPS_NAME = "groups_name";
		public static final String COLUMN_PERSONS_NAME = "persons_name";
	}

	/**
	 * Groups subscription table definition
	 */
	public static abstract class GroupSubscription implements BaseColumns {
		public static final String TABLE_NAME = "groups_subscriptions";
		public static final String COLUMN_GROUPS_NAME = "groups_name";
		public static final String COLUMN_MANDATORY = "mandatory";
		public static final String COLUMN_MUTED = "muted";
		public static final String COLUMN_SUBSCRIBED = "subscribed";

	}

	/**
	 * Incident table definition
	 */
	public static abstract class Incident implements BaseColumns {
		public static final String TABLE_NAME = "incidents";
		public static final String COLUMN_AFFECTED_IC = "affected_ic";
		public static final String COLUMN_CHANGED_DATE = "changed_date";
		public static final String COLUMN_CLASSIFICATION = "classification";
		public static final String COLUMN_DEMAND = "demand";
		public static final String COLUMN_EXPIRES_DATE = "expires_date";
		public static final String COLUMN_POSTED_DATE = "posted_date";

		/**
		 * The constant names carry an RI_ prefix that the stored column names lack, so SQL should
		 * refer to the constant rather than rebuild the name from it.
		 */
		public static final String COLUMN_RI_MAXIMUM_TIME = "maximum_time";
		public static final String COLUMN_RI_CONSUMED_TIME = "consumed_time";
		/**
		 * ri_number is the key DbIncident uses for its exists check, update, delete and lookup,
		 * and the first and last inserted queries sort on it, so that order follows ri_number
		 * values rather than insertion time.
		 */
		public static final String COLUMN_RI_NUMBER = "ri_number";
		public static final String COLUMN_RI_STATUS = "status";
	}

	/**
	 * IncidentGroup table definition (Relation Table)
	 */
	public static abstract class IncidentGroup implements BaseColumns {
		public static final String TABLE_NAME = "incidents_groups";
		public static final String COLUMN_GROUPS_NAME = "groups_name";
		/**
		 * Despite its name, incidents_id holds the incident's ri_number: DbIncident writes
		 * getRiNumber into it, filters on it when loading groups and deletes links by it.
		 */
		public static final String COLUMN_INCIDENTS_ID = "incidents_id";
	}

	/**
	 * IncidentHistory table definition
	 */
	public static abstract class IncidentHistory implements BaseColumns {
		public static final String TABLE_NAME = "incidents_histories";
		public static final String COLUMN_DETAIL = "detail";
		public static final String COLUMN_OWNER_GROUP = "owner_group";
		/**
		 * id_incident_history is the only column DbIncidentHistory matches on, both for its
		 * existence check and for its update clause.
		 */
		public static final String COLUMN_ID = "id_incident_history";
		public static final String COLUMN_PERSON_NAME = "person_name";
		public static final String COLUMN_POSTED_DATE = "posted_date";
		/**
		 * ri_number links a history entry to its incident; DbIncidentHistory filters on it and
		 * DbIncident deletes histories by it.
		 */
		public static final String COLUMN_RI_NUMBER = "ri_number";
	}

	/**
	 * JanelaMudanca table definition
	 */
	public static abstract class JanelaMudanca implements BaseColumns {
		public static final String TABLE_NAME = "janela_mudanca";
		public static final String COLUMN_ID = "id_janela_mudanca";
		public static final String COLUMN_DATA_INICIO = "data_inicio";
		/**
		 * DbJanelaMudanca sorts both its full list and its search results on data_termino, latest
		 * first.
		 */
		public static final String COLUMN_DATA_TERMINO = "data_termino";
		public static final String COLUMN_DESCRICAO = "descricao";
		public static final String COLUMN_NOME = "nome";
	}
	
	/**
	 * Notification table definition
	 */
	public static abstract class Notification implements BaseColumns {
		public static final String TABLE_NAME = "notifications";
		public static final String COLUMN_CHANGE_DATE = "change_date";
		public static final String COLUMN_EXPIRES_DATE = "expires_date";
		public static final String COLUMN_ID = "id_notification";
		public static final String COLUMN_MESSAGE = "message";
		public static final String COLUMN_POSTED_DATE = "posted_date";
		public static final String COLUMN_READ = "read";
		public static final String COLUMN_SUBJECT = "subject";
		public static final String COLUMN_TYPE = "type";
	}

	/**
	 * NotificationGroup table definition
	 */
	public static abstract class NotificationGroup implements BaseColumns {
		public static final String TABLE_NAME = "notifications_groups";
		public static final String COLUMN_GROUPS_NAME = "groups_name";
		public static final String COLUMN_NOTIFICATIONS_ID = "notifications_id";
	}

	/**
	 * Ticket table definition
	 */
	public static abstract class Ticket implements BaseColumns {
		public static final String TABLE_NAME = "tickets";
		public static final String COLUMN_CLASSIFICATION = "classification";
		public static final String COLUMN_CREATED_DATE = "created_date";
		public static final String COLUMN_DESCRIPTION = "description";
		public static final String COLUMN_ID = "id_ticket";
		public static final String COLUMN_READ = "read";
		public static final String COLUMN_SOLUTION = "solution";
		public static final String COLUMN_STATUS = "status";
	}

	/**
	 * Version table definition
	 */
	public static abstract class Version implements BaseColumns {
		public static final String TABLE_NAME = "version";
		public static final String COLUMN_ID = "id_version";
		public static final String COLUMN_UPDATED_DATE = "updated_date";
	}

	/**
	 * Column name for totals
	 */
	public static final String COLUMN_TOTAL = "total";

	/**
	 * A replacement for null value when inserting content on tables
	 */
	public static final String COLUMN_NULL = "null";
}
