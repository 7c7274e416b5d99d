/*
 * Opens a SQLite database with two tables: favorites, which holds video metadata keyed by a unique
 * url, and viewed, which holds unique urls. onCreate builds both tables. onUpgrade drops and
 * rebuilds both, so any version change erases all stored rows. Each clear method empties one table
 * by dropping it and creating it again.
 */
package com.gartevia.liveleakviewer.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class Database extends SQLiteOpenHelper {

	// Strings to set up SQLite database
	public static final String DB_NAME = "favorites.db";
	/**
	 * Raising this value makes onUpgrade drop both tables, which loses every favorite and viewed
	 * entry.
	 */
	public static final int DB_VERSION = 1;

	public static final String TABLE_FAVORITES = "favorites";
	public static final String TABLE_VIEWED = "viewed";

	// Strings to set up the columns in the favorites table
	public static final String C_ID = "_id";
	public static final String C_DESCRIPTION = "description";
	public static final String C_URL = "url";
	public static final String C_THUMBNAIL = "thumbnail";
	public static final String C_TITLE = "title";
	public static final String C_TAGS = "tags";
	public static final String C_UPLOADER = "uploader";
	public static final String C_DATE = "date";

	private static final String DROP_DATABASE = "drop table if exists ";

	private final Context context;

	/**
	 * Get the currently running database file.
	 * 
	 * @param context
	 *            application context.
	 * @return database file.
	 */
	public static File getCurrentDatabaseFile(Context context) {
		// The path is built by hand. With a data directory of /data and package com.example, it
		// gives /data/data/com.example/databases/favorites.db.
		return new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/databases/", DB_NAME);
	}

	public Database(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		this.context = context;
	}

	public void clearFavorites(SQLiteDatabase db) {
		// Dropping the table removes all its rows. The recreate call that follows must run, or
		// later queries on the table fail.
		db.execSQL(DROP_DATABASE + TABLE_FAVORITES);
		createFavorites(context, db);
	}

	public void clearViewed(SQLiteDatabase db) {
		db.execSQL(DROP_DATABASE + TABLE_VIEWED);
		createViewed(context, db);
	}

	private void createFavorites(Context context, SQLiteDatabase db) {
		String sql = "create table " + TABLE_FAVORITES + " (";
		sql += C_ID + " integer primary key autoincrement, ";
		sql += C_TITLE + " text, ";
		// A second row with the same url violates this constraint.
		sql += C_URL + " text unique, ";
		sql += C_THUMBNAIL + " text, ";
		sql += C_DATE + " text, ";
		sql += C_UPLOADER + " text, ";
		sql += C_DESCRIPTION + " text, ";
		sql += C_TAGS + " text";
		sql += ")";
		db.execSQL(sql);
	}

	private void createViewed(Context context, SQLiteDatabase db) {
		String sql = "create table " + TABLE_VIEWED + " (";
		sql += C_ID + " integer primary key autoincrement, ";
		// Each url can appear only once, so a video is recorded as viewed once, not once per view.
		sql += C_URL + " text unique";
		sql += ")";
		db.execSQL(sql);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createFavorites(context, db);
		createViewed(context, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		clearFavorites(db);
		clearViewed(db);
	}

}
