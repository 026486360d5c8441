/*
 * Wraps an SQLiteOpenHelper to open a database and run a raw query, turning each cursor row into
 * an object through a RowMapper.
 */
package com.jalrovel.fzh.databases;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库模版：取库、按 SQL 查询并逐行映射。
 */
public class SQLiteTemplate {
	private SQLiteOpenHelper mHelper;

	public SQLiteTemplate(SQLiteOpenHelper helper) {
		this.mHelper = helper;
	}

	public SQLiteDatabase getDb(boolean writable) {
		return writable ? mHelper.getWritableDatabase() : mHelper.getReadableDatabase();
	}

	public <T> List<T> queryForListBySql(String sql, RowMapper<T> rowMapper, String[] selectionArgs) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = getDb(false).rawQuery(sql, selectionArgs);
		try {
			// rowNum counts from 0; an empty result gives an empty list, and the cursor is closed
			// even if the mapper throws.
			int rowNum = 0;
			while (cursor.moveToNext()) {
				list.add(rowMapper.mapRow(cursor, rowNum++));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public interface RowMapper<T> {
		T mapRow(Cursor cursor, int rowNum);
	}
}
