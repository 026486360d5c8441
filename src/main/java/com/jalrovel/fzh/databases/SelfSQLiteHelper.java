/*
 * Opens fzh.db at version 1 and, when the file is first created, builds both self_table and
 * warn_table in one transaction. Both database helpers construct their own instance over this same
 * file.
 */
package com.jalrovel.fzh.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SelfSQLiteHelper extends SQLiteOpenHelper{
	private static String DB_NAME = "fzh.db" ;
	private static int DB_VERSION = 1 ;
	public static String TB_NAME = "self_table";
	
	public SelfSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the database file does not exist yet. Both CREATE statements run
		// inside one transaction, which is marked successful before endTransaction commits it.
		db.beginTransaction();
		StringBuilder sql = new StringBuilder() ;
		sql.setLength(0) ;
		sql.append(" CREATE TABLE IF NOT EXISTS " + TB_NAME + "(");
		sql.append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sql.append("iMarketID INTEGER DEFAULT(0),");
		sql.append("szLable TEXT DEFAULT NULL,");
		// Declared NVARCHAR, yet callers write and read status as a short and compare it with
		// numbers.
		sql.append("status NVARCHAR DEFAULT NULL,");
		sql.append("order_id INTEGER DEFAULT(0),");
		sql.append("uid TEXT DEFAULT NULL,");
		sql.append("name TEXT DEFAULT NULL,");
		sql.append("time_t LONG  DEFAULT(0)");
		sql.append(");");
		db.execSQL(sql.toString());
		createWarnTab(db);
		sql.setLength(0) ;
		db.setTransactionSuccessful() ;
		db.endTransaction() ;
	}
	
	/**
	 * warn_table repeats self_table's columns and adds the DOUBLE columns max, min, zf, df and hsl
	 * plus the integer yxq. Its name comes from WarnDatabaseHelper.TB_NAME.
	 */
	private void createWarnTab(SQLiteDatabase db){
		String sql = " CREATE TABLE IF NOT EXISTS " + WarnDatabaseHelper.TB_NAME + "(";
		sql += "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,";
		sql += "iMarketID INTEGER DEFAULT(0),";
		sql += "szLable TEXT DEFAULT NULL,";
		sql += "status NVARCHAR DEFAULT NULL,";
		sql += "order_id INTEGER DEFAULT(0),";
		sql += "uid TEXT DEFAULT NULL,";
		sql += "name TEXT DEFAULT NULL,";
		sql += "time_t LONG  DEFAULT(0),";
		sql += "max DOUBLE ,";   
		sql += "min DOUBLE ,";   
		sql += "zf DOUBLE,";   
		sql += "df DOUBLE ,";   
		sql += "hsl DOUBLE,";  
		sql += "yxq INTEGER DEFAULT(0)";  
		sql += ")";
		db.execSQL(sql);
	}

	/**
	 * Empty, so with DB_VERSION fixed at 1 an existing file keeps the schema it was created with.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	

}
