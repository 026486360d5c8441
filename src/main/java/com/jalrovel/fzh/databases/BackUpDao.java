/*
 * Stores and reloads lists of sim_codeinfo records in the code table of code.db. The constructor
 * makes sure the table exists. insertBackUpData writes every record of a sim_codeinfo_local
 * through makeValues, and getLocalBackUpData selects the rows for one setcode and maps them back
 * through mRowMapper. Code, Name and SpellCode are written as GBK-decoded strings. On reading,
 * Name is encoded back with GBK, while Code and SpellCode use the platform default charset.
 */
package com.jalrovel.fzh.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jalrovel.fzh.AppContext;
import com.jalrovel.fzh.stock.bean.sim_codeinfo;
import com.jalrovel.fzh.stock.bean.sim_codeinfo_local;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class BackUpDao {
		/** 上下文对象 */
		private Context context = AppContext.context;
		/** 数据库模版 */
		private SQLiteTemplate mSqlTemplate;
		/**
		 * Maps one cursor row to a sim_codeinfo. Every column has TEXT affinity, so numbers are
		 * stored as text and the cursor getters convert them back. precise is read as a short and
		 * then narrowed to a byte, so a stored 300 would become 44.
		 */
		private static final SQLiteTemplate.RowMapper<sim_codeinfo> mRowMapper = new SQLiteTemplate.RowMapper<sim_codeinfo>() {

			@Override
			public sim_codeinfo mapRow(Cursor cursor, int rowNum) {
				sim_codeinfo codeinfo =new sim_codeinfo();
				codeinfo.BaseFreshCount= cursor.getShort(cursor.getColumnIndex(BACKUP.Columns.BaseFreshCount));
				codeinfo.Close =cursor.getFloat (cursor.getColumnIndex(BACKUP.Columns.Close));
				codeinfo.Code =cursor.getString(cursor.getColumnIndex(BACKUP.Columns.Code)).getBytes();
				codeinfo.GbbqFreshCount= cursor.getShort(cursor.getColumnIndex(BACKUP.Columns.GbbqFreshCount));
				codeinfo.index=cursor.getInt(cursor.getColumnIndex(BACKUP.Columns.index));
				codeinfo.Name =cursor.getString(cursor.getColumnIndex(BACKUP.Columns.Name)).getBytes(java.nio.charset.Charset.forName("GBK"));
				codeinfo.precise=(byte) cursor.getShort(cursor.getColumnIndex(BACKUP.Columns.precise));
				codeinfo.setcode= cursor.getShort(cursor.getColumnIndex(BACKUP.Columns.setcode));
				codeinfo.SpellCode=cursor.getString(cursor.getColumnIndex(BACKUP.Columns.SpellCode)).getBytes();
				codeinfo.Unit=cursor.getShort(cursor.getColumnIndex(BACKUP.Columns.Unit));
				codeinfo.VolBase=cursor.getInt(cursor.getColumnIndex(BACKUP.Columns.VolBase));
				return codeinfo;
			}
		};
		public BackUpDao(){
			// Opens code.db through DBInit and creates the table at construction, so the first
			// query on a new database finds the table.
			DBInit db = DBInit.getInstance(context, "code.db");
			mSqlTemplate = new SQLiteTemplate(db.getSQLiteOpenHelper());
			mSqlTemplate.getDb(true).execSQL(BACKUP.getCreateSQL());
		}
		/**
		 * 插入本地股票信息
		 */
		public boolean insertBackUpData(sim_codeinfo_local data){
			boolean flag = true;
			try {
			String tabName=BACKUP.TABLE_NAME;
			// This is checked again on every call, so inserting still works if the table was
			// removed after this DAO was built.
			if(!DBInit.tabIsExist(tabName)){
				mSqlTemplate.getDb(true).execSQL(BACKUP.getCreateSQL());
			}
			// Each record is inserted on its own. A null data or codes array throws inside the
			// try, which makes the method return false; records inserted before an exception stay
			// in the table.
			int length=data.codes.length;
			for (int i = 0; i < length; i++) {
				mSqlTemplate.getDb(true).insert(tabName, null, makeValues(data.codes[i]));
			}
			} catch (Exception e) {
				flag = false;
			}
			return flag;
		}
		/**
		 * 读取股票本地信息
		 * @param setcode
		 */
		public sim_codeinfo_local getLocalBackUpData(short setcode){
			sim_codeinfo_local local = new sim_codeinfo_local();
			String tabName=BACKUP.TABLE_NAME;
			if(!DBInit.tabIsExist(BACKUP.TABLE_NAME)){
				mSqlTemplate.getDb(true).execSQL(BACKUP.getCreateSQL());
			}
			// setcode is a short, so concatenation yields a plain number, as in "where setcode =
			// 1".
			String sql="select * from  " + tabName+" where setcode = "+setcode;
			List<sim_codeinfo> codeinfos = mSqlTemplate.queryForListBySql(sql, mRowMapper, null);	 
			// When no row matches, local.codes is not assigned here and keeps whatever the
			// sim_codeinfo_local constructor gives it; the loop below then runs zero times.
			if (!codeinfos.isEmpty()) {
			  local.codes=new sim_codeinfo[codeinfos.size()];
			}
			for (int i = 0; i < codeinfos.size(); i++) {
			  local.codes[i]=codeinfos.get(i);	
			}			
			return local;
		}
		/**
		 * If GBK were unsupported, the exception would stop at the Code put, leaving only
		 * BaseFreshCount and Close in the returned values.
		 */
		private ContentValues makeValues(sim_codeinfo data) {
			ContentValues initialValues = new ContentValues();
			try {
				initialValues.put(BACKUP.Columns.BaseFreshCount, data.BaseFreshCount);
				initialValues.put(BACKUP.Columns.Close, data.Close);
				initialValues.put(BACKUP.Columns.Code, new String(data.Code, "GBK"));
				initialValues.put(BACKUP.Columns.GbbqFreshCount, data.GbbqFreshCount);
				initialValues.put(BACKUP.Columns.index, data.index);
				initialValues.put(BACKUP.Columns.Name, new String(data.Name, "GBK"));
				initialValues.put(BACKUP.Columns.precise, data.precise);
				initialValues.put(BACKUP.Columns.setcode, data.setcode);
				initialValues.put(BACKUP.Columns.SpellCode, new String(data.SpellCode, "GBK"));
				initialValues.put(BACKUP.Columns.Unit, data.Unit);
				initialValues.put(BACKUP.Columns.VolBase, data.VolBase);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return initialValues;
		}
		public static class BACKUP {
			/** 本地股票信息 */
			public static final String TABLE_NAME = "code";

			/**
			 * Appends each column with type TEXT and prefixes the statement last, giving "CREATE
			 * TABLE IF NOT EXISTS  code ( Code TEXT, Unit TEXT  , ... SpellCode TEXT ) ". IF NOT
			 * EXISTS lets the constructor and both DAO methods run it repeatedly.
			 */
			public static String getCreateSQL() {
				String sql = "";
				sql = sql + TABLE_NAME + " ( ";
				sql = sql + Columns.Code + " TEXT, ";
				sql = sql + Columns.Unit + " TEXT  , ";
				sql = sql + Columns.Name + " TEXT ,";
				sql = sql + Columns.VolBase + " TEXT , ";
				sql = sql + Columns.precise + " TEXT , ";
				sql = sql + Columns.Close + " TEXT ,";
				sql = sql + Columns.BaseFreshCount + " TEXT ,";
				sql = sql + Columns.GbbqFreshCount + " TEXT ,";
				sql = sql + Columns.setcode + " TEXT ,";
				sql = sql + Columns.index + " TEXT ,";
				sql = sql + Columns.SpellCode + " TEXT"+" ) ";
				sql = "CREATE TABLE IF NOT EXISTS  " + sql;
				return sql;
			}

			public static class Columns {

				public static final String Code = "Code";
				public static final String Unit="Unit";
				public static final String Name="Name";
				public static final String VolBase = "VolBase";
				public static final String precise="precise";
				public static final String Close="Close";
				public static final String BaseFreshCount="BaseFreshCount";
				public static final String GbbqFreshCount="GbbqFreshCount";
				public static final String setcode="setcode";
				/**
				 * The index field of sim_codeinfo is stored in a column named index1.
				 */
				public static final String index="index1";
				public static final String SpellCode="SpellCode";
			}
		}
}
