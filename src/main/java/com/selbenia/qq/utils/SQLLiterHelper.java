/*
 * Defines the local SQLite schema: four tables are created on first use, and a version 1→2
 * migration adds a type column to users.
 */
package com.selbenia.qq.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLLiterHelper extends SQLiteOpenHelper {
	private String createUserSQL = "create table users(id text primary key,username text,character text,state integer,type integer)";
	private String createGroupSQL = "create table groups(id text primary key,name text)";
	private String createGroupUserLinkSQL="create table groups_users_link(gid,uid)";
	private String createSeacherSQL="create table search (type text , content text , primary key(type , content))";
	private String updateUserSQL21="alter table users rename to users_v2";
	private String updateUserSQL22="create table users(id text primary key,username text,character text,state integer,type integer)";
	private String updateUserSQL23="insert into users(id, username,character,state) select id, username,character,state from users_v2";
	private String updateUserSQL24="update users set type = 0";
	private String updateUserSQL25="drop table users_v2";

	public SQLLiterHelper(Context context, String name,
						  SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createUserSQL);
		db.execSQL(createGroupSQL);
		db.execSQL(createGroupUserLinkSQL);
		db.execSQL(createSeacherSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 1→2 step is handled, and it rebuilds the table in order. The old table is
		// renamed first so the new users table can take its name, and the four shared columns are
		// copied. type is then set to 0 because the copy leaves it null, and finally the renamed
		// table is dropped; the insert must run before the drop, since it reads users_v2.
		if (oldVersion == 1 && newVersion == 2){
			db.execSQL(updateUserSQL21);
			db.execSQL(updateUserSQL22);
			db.execSQL(updateUserSQL23);
			db.execSQL(updateUserSQL24);
			db.execSQL(updateUserSQL25);
		}
	}

}
