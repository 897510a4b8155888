/*
 * Creates and upgrades the app's local SQLite database through SQLiteOpenHelper. The nested
 * interfaces hold each table's name and column names, shared by the create statements here and by
 * code that queries the tables. onCreate builds all eight tables for a fresh install. onUpgrade
 * rebuilds only some of them, so the bookmarks, histories and downloads tables survive a version
 * change.
 */
package com.gv.wxdict;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBConnection extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "wxdict";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with their stored
	 * version as oldVersion, so every bump needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 3;

	public interface BookMarkSchema {
		public static final String TABLE_NAME = "bookmarks";
		/**
		 * Each table keys rows by an autoincrement _id column, the name Android's CursorAdapter
		 * requires for its row ids.
		 */
		public static final String ID = "_id";
		public static final String WORD = "word";
		public static final String DEF = "def";
	}

	public interface HistorySchema {
		public static final String TABLE_NAME = "histories";
		public static final String ID = "_id";
		public static final String WORD = "word";
	}

	public interface DownloadSchema {
		public static final String TABLE_NAME = "downloads";
		public static final String ID = "_id";
		public static final String DICT_ID = "dict_id";
	}

	public interface GuideSchema {
		public static final String TABLE_NAME = "guides";
		public static final String ID = "_id";
		public static final String VERSION = "version";
	}

	public interface ExtendFavSchema {
		public static final String TABLE_NAME = "extend_favs";
		public static final String ID = "_id";
		public static final String EXTEND_ID = "ex_id";
		public static final String EXTEND_LOG_ID = "log_id";
		public static final String EXTEND_NAME = "name";
		public static final String EXTEND_TYPE = "type";
		public static final String EXTEND_VERSION = "version";
		public static final String EXTEND_SHOW_NAME = "show_name";
		public static final String EXTEND_LOGIN_REQUIRE = "login_require";
	}

	public interface ExtendListSchema {
		public static final String TABLE_NAME = "extend_lists";
		public static final String ID = "_id";
		public static final String EXTEND_ID = "ex_id";
		public static final String EXTEND_LOG_ID = "log_id";
		public static final String EXTEND_NAME = "name";
		public static final String EXTEND_TYPE = "type";
		public static final String EXTEND_VERSION = "version";
		public static final String EXTEND_IS_NEW = "is_new";
		public static final String EXTEND_SHOW_NAME = "show_name";
		public static final String EXTEND_LOGIN_REQUIRE = "login_require";
	}

	public interface ExtendVersionSchema {
		public static final String TABLE_NAME = "extend_versions";
		public static final String ID = "_id";
		public static final String EXTEND_VERSION = "version";
	}

	// 登入
	public interface LoginSchema {
		public static final String TABLE_NAME = "logins";
		public static final String ID = "_id";
		public static final String OPEN_ID_TYPE = "type_id";
		public static final String USER_ID = "user_id";
		public static final String NAME = "name";
		public static final String SEX = "sex";
	}

	/**
	 * Package-private constructor that opens the default wxdict database. The public constructor
	 * below opens a database file with the caller's name, using the same schema version and
	 * tables.
	 */
	DBConnection(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	public DBConnection(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}
	/**
	 * Runs only when the database file does not yet exist, so it must create every table that any
	 * upgrade branch would otherwise add.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createBookmarkTable(db);
		createHistoryTable(db);
		createDownloadTable(db);
		createGuideTable(db);
		createExtendFavTable(db);
		createExtendListTable(db);
		createExtendVerTable(db);
		createLoginTable(db);
	}

	/**
	 * The branches are not exclusive: from version 1 both run, and from version 2 only the first.
	 * Dropping before creating matters because the create helpers use plain CREATE TABLE, which
	 * throws on an existing table. The drop also discards every stored row in those tables, while
	 * bookmarks, histories and downloads are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 3) {
			db.execSQL("DROP TABLE IF EXISTS " + ExtendFavSchema.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + ExtendListSchema.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "
					+ ExtendVersionSchema.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + LoginSchema.TABLE_NAME);
			createExtendFavTable(db);
			createExtendListTable(db);
			createExtendVerTable(db);
			createLoginTable(db);
		}
		if (oldVersion < 2) {
			db.execSQL("DROP TABLE IF EXISTS " + GuideSchema.TABLE_NAME);
			createGuideTable(db);
		}
	}

	/**
	 * Overriding this stops SQLiteOpenHelper's default, which throws when the stored version is
	 * newer, from running; the schema is left as found.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do not downgrade.
		return;
	}

	/**
	 * Word and definition are both required. onUpgrade never drops bookmarks, so a column change
	 * here reaches only fresh installs unless a new upgrade branch adds it.
	 */
	private void createBookmarkTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + BookMarkSchema.TABLE_NAME + " ("
				+ BookMarkSchema.ID
				+ " INTEGER primary key autoincrement,"
				+ BookMarkSchema.WORD + " text not null,"
				+ BookMarkSchema.DEF + " text not null"
				+ ");");
	}

	private void createHistoryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + HistorySchema.TABLE_NAME + " ("
				+ HistorySchema.ID
				+ " INTEGER primary key autoincrement,"
				+ HistorySchema.WORD + " text not null" + ");");
	}

	private void createDownloadTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DownloadSchema.TABLE_NAME + " ("
				+ DownloadSchema.ID
				+ " INTEGER primary key autoincrement,"
				+ DownloadSchema.DICT_ID + " text not null" + ");");
	}
	
	/**
	 * The version column is text, not integer, unlike the extend tables' version columns.
	 */
	private void createGuideTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + GuideSchema.TABLE_NAME + " ("
				+ GuideSchema.ID
				+ " INTEGER primary key autoincrement,"
				+ GuideSchema.VERSION + " text not null" + ");");
	}

	/**
	 * login_require defaults to 0, so inserts may leave it out; every other column is not null and
	 * must be supplied.
	 */
	private void createExtendFavTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ExtendFavSchema.TABLE_NAME + " ("
				+ ExtendFavSchema.ID
				+ " INTEGER primary key autoincrement,"
				+ ExtendFavSchema.EXTEND_ID
				+ " text not null,"
				+ ExtendFavSchema.EXTEND_LOG_ID
				+ " text not null,"
				+ ExtendFavSchema.EXTEND_NAME + " text not null,"
				+ ExtendFavSchema.EXTEND_TYPE + " text not null,"
				+ ExtendFavSchema.EXTEND_VERSION + " integer not null,"
				+ ExtendFavSchema.EXTEND_SHOW_NAME + " text not null,"
				+ ExtendFavSchema.EXTEND_LOGIN_REQUIRE
				+ " integer not null default 0"
				+ ");");
	}

	/**
	 * Same columns as extend_favs plus the required is_new integer.
	 */
	private void createExtendListTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ExtendListSchema.TABLE_NAME + " ("
				+ ExtendListSchema.ID
				+ " INTEGER primary key autoincrement,"
				+ ExtendListSchema.EXTEND_ID
				+ " text not null,"
				+ ExtendListSchema.EXTEND_LOG_ID
				+ " text not null,"
				+ ExtendListSchema.EXTEND_NAME + " text not null,"
				+ ExtendListSchema.EXTEND_TYPE + " text not null,"
				+ ExtendListSchema.EXTEND_VERSION + " integer not null,"
				+ ExtendListSchema.EXTEND_IS_NEW + " integer not null,"
				+ ExtendListSchema.EXTEND_SHOW_NAME + " text not null,"
				+ ExtendListSchema.EXTEND_LOGIN_REQUIRE
				+ " integer not null default 0" + ");");
	}

	private void createExtendVerTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ExtendVersionSchema.TABLE_NAME + " ("
				+ ExtendVersionSchema.ID
				+ " INTEGER primary key autoincrement,"
				+ ExtendVersionSchema.EXTEND_VERSION + " integer not null"
				+ ");");
	}

	// 登入
	private void createLoginTable(SQLiteDatabase db) {
		// Every login column is required text, and login rows are wiped by any upgrade from below
		// version 3.
		db.execSQL("CREATE TABLE " + LoginSchema.TABLE_NAME + " ("
				+ LoginSchema.ID
				+ " INTEGER primary key autoincrement,"
				+ LoginSchema.OPEN_ID_TYPE
				+ " text not null,"
				+ LoginSchema.USER_ID + " text not null,"
				+ LoginSchema.NAME + " text not null," + LoginSchema.SEX
				+ " text not null" + ");");
	}

}
