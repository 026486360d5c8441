/*
 * Keeps one SQLiteOpenHelper for the last requested database name, and asking for a different name
 * replaces the shared instance. tabIsExist checks sqlite_master of that latest database.
 */
package com.jalrovel.fzh.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 按库名打开/创建数据库（BackUpDao 用 code.db），表由使用者自己建。
 */
public class DBInit {
	private static DBInit mInstance = null;
	private String mDbName;
	private SQLiteOpenHelper mHelper;

	public static DBInit getInstance(Context context, String dbName) {
		// Version 1 with empty onCreate and onUpgrade creates the file empty and never manages a
		// schema.
		if (mInstance == null || !dbName.equals(mInstance.mDbName)) {
			DBInit init = new DBInit();
			init.mDbName = dbName;
			init.mHelper = new SQLiteOpenHelper(context, dbName, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			mInstance = init;
		}
		return mInstance;
	}

	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mHelper;
	}

	/**
	 * 判断最近打开的库中是否有该表
	 */
	public static boolean tabIsExist(String tabName) {
		// Returns false before any getInstance call, and otherwise opens the database readable to
		// count matching tables.
		if (mInstance == null) {
			return false;
		}
		Cursor cursor = mInstance.mHelper.getReadableDatabase().rawQuery(
				"select count(*) from sqlite_master where type = 'table' and name = ?", new String[] { tabName });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}
}
