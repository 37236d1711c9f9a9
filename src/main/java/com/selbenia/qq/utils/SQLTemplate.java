/*
 * A static wrapper around one writable database. open must be called first, because every other
 * method uses the shared db and would fail while it is null.
 */
package com.selbenia.qq.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLTemplate {

	private static SQLiteDatabase db;
	public static void open(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
		SQLLiterHelper sqlLiterHelper = new SQLLiterHelper(context, name, factory, version);
		db = sqlLiterHelper.getWritableDatabase();
	}

	public static void execSQL(String sql) {
		db.execSQL(sql);
	}

	public static void execSQL(String sql, Object[] paramters) {
		db.execSQL(sql, paramters);
	}

	public static Cursor rawQuery(String sql, String[] selectionArgs) {
		return  db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Does nothing if open was never called or the database is already closed.
	 */
	public static void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

}
