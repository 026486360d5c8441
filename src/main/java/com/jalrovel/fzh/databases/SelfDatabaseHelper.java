/*
 * Stores and reads watch-list securities in self_table of fzh.db, matching rows by market id plus
 * trimmed label. Each read opens the database, maps every cursor row into a SelfSec through
 * buildSelfSec, then closes the cursor and the database. Reads return null rather than an empty
 * list when nothing matches. Writes fill ContentValues and then update or insert, stamping time_t
 * with the current time in whole seconds. Rows with status 2 or 4 stay in the table but are left
 * out of both list queries, while the count query includes them.
 */
package com.jalrovel.fzh.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrovel.fzh.entity.SelfSec;

import java.util.ArrayList;
import java.util.List;

public class SelfDatabaseHelper {
	private Context mContext;
	/**
	 * Opens fzh.db; WarnDatabaseHelper builds its own SelfSQLiteHelper over the same file.
	 */
	private SelfSQLiteHelper mSqlHelper = null;
	private static SelfDatabaseHelper mInstance = null ;
	public SelfDatabaseHelper(Context context){
		mContext = context ;
		mSqlHelper = new SelfSQLiteHelper(mContext) ;
	}
	/**
	 * Lazily creates one process-wide instance; later calls ignore their context argument and
	 * return the instance built with the first one.
	 */
	public static SelfDatabaseHelper getInstance(Context context){
		if(mInstance == null){
			mInstance = new SelfDatabaseHelper(context) ;
		}
		return mInstance ;
	}
	/**
	 * Reads columns by name, so every query feeding it must select iMarketID, status, szLable,
	 * time_t and name, or the index lookup fails.
	 */
	private void buildSelfSec(SelfSec sec,Cursor cursor){
		sec.setiMarketID(cursor.getShort(cursor.getColumnIndex("iMarketID")));
		sec.setStatus(cursor.getShort(cursor.getColumnIndex("status")));
		sec.setSzLable(cursor.getString(cursor.getColumnIndex("szLable")));
		sec.setTime_T(cursor.getLong(cursor.getColumnIndex("time_t")));
		sec.setName(cursor.getString(cursor.getColumnIndex("name")));
	}
	/**
	 * Rows come back in whatever order SQLite yields them, unlike getAllSelfSecs.
	 */
	public List<SelfSec> getSelfSecs(){//获取自选股列表（status 不为 2 和 4）
		List<SelfSec> selfSecs = null ;
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase() ;
		if(selfDB != null){
			String selection = " status != 2 and status != 4" ;
			Cursor cursor = selfDB.query(SelfSQLiteHelper.TB_NAME,
					new String[]{"iMarketID","szLable","status","time_t","name"}, selection, null, null, null, null);
			// When no row passes the filter the list is never created, so callers get null and
			// must check for it.
			if(cursor != null && cursor.getCount() > 0){
				selfSecs = new ArrayList<SelfSec>() ;
				while(cursor.moveToNext()){
					SelfSec sec = new SelfSec() ;
					buildSelfSec(sec, cursor);
					selfSecs.add(sec) ;
				}
			}
			if(cursor != null)
				cursor.close();
			selfDB.close();
		}
		return selfSecs ;
	}
	
	
	/*获取自选股列表（status 不为 2 和 4），按 order_id 排序*/
	public List<SelfSec> getAllSelfSecs(){
		List<SelfSec> selfSecs = null ;
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase() ;
		if(selfDB != null){
			// The ORDER BY rides inside the selection text after the parenthesised filter, and the
			// orderBy argument stays null, so the built statement ends "WHERE (status != 2 and
			// status != 4) order by order_id". Rows whose order_id was never set share the default
			// 0.
			String selection = "  (status != 2 and status != 4) order by order_id  " ;
			Cursor cursor = selfDB.query(SelfSQLiteHelper.TB_NAME,
					new String[]{"iMarketID","szLable","status","time_t","name"}, selection, null, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				selfSecs = new ArrayList<SelfSec>() ;
				while(cursor.moveToNext()){
					SelfSec sec = new SelfSec() ;
					buildSelfSec(sec, cursor);
					selfSecs.add(sec) ;
				}
			}
			if(cursor != null)
				cursor.close();
			selfDB.close();
		}
		return selfSecs ;
	}
	
	//更新自选股排序
	public void updateSelfSecOrderId(int order_id,SelfSec sec){
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase() ;
		ContentValues values = new ContentValues() ;
		values.put("order_id",order_id);
		// Integer division turns milliseconds into seconds, e.g. 5,250 ms becomes 5.
		values.put("time_t", System.currentTimeMillis() / 1000);
		// Every row with this key is updated, e.g. market 1 and label "ABC " bind as "1" and
		// "ABC".
		String strFilter = "iMarketID = ? and szLable = ?"; 
		selfDB.update(SelfSQLiteHelper.TB_NAME, values, strFilter,
				new String[]{sec.getiMarketID() + "",
					sec.getSzLable().trim()});
	}
	
	//判断是否存在
	public SelfSec isSelfSecExist(short iMarketID,String code){
		SelfSec selfSec = null ;
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		if(selfDB != null){
			Cursor cursor = null ;
			String strFilter = "iMarketID = ? and szLable = ?" ;
			cursor = selfDB.query(SelfSQLiteHelper.TB_NAME, new String[]{"iMarketID","szLable","status",
					"time_t","name"}, strFilter, new String[]{iMarketID + "",code.trim()}, null, null, null) ;
			if(cursor != null && cursor.getCount() > 0){
				// If several rows share the key, only the first one the cursor yields is returned;
				// null means no row matched.
				if(cursor.moveToFirst()){
					selfSec = new SelfSec() ;
					buildSelfSec(selfSec, cursor); 
				}
				
			}
			if(cursor != null){
				cursor.close();
			}
			selfDB.close() ;
		}
		return selfSec ;
	}
	
	//获取自选股的数目
	public int getAllSelfSecCounts(){
		int selfSecCount = 0 ;
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		if(selfDB != null){
			Cursor cursor = null ;
			// Counts every row, including the status 2 and 4 rows that the list queries hide.
			cursor = selfDB.rawQuery("select * from " + SelfSQLiteHelper.TB_NAME, null) ;
			if(cursor != null && cursor.getCount() > 0)
			{
				if (cursor.moveToFirst()) {
					selfSecCount = cursor.getCount() ;
				}
			}
			if(cursor != null){
				cursor.close();
			}
			selfDB.close();
		}
		return selfSecCount ;
	}
	
	// 添加自选股
	public void insertSelfSec(short iMarketID,short status,String szLable,String name){
		// 获取可写数据库对象
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		// 插入数据使用ContentValues，（key,value）键值对
		ContentValues values = new ContentValues();
		values.put("iMarketID", iMarketID);
		values.put("status", status);
		values.put("szLable", szLable.trim());
		values.put("time_t",System.currentTimeMillis() / 1000) ;
		// uid is always the literal "user"; order_id is not set here, so the column default 0
		// applies.
		values.put("uid", "user");
		values.put("name", name);
		
		selfDB.insert(SelfSQLiteHelper.TB_NAME,null,values);
	}
	
	// 更新自选股状态
	public void updateSelfSec(short status,SelfSec sec){
		// 获取可写数据库对象
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		// 更新数据使用ContentValues，（key,value）键值对
		ContentValues values = new ContentValues();
		// Only status and time_t change; sec supplies just the match key, and its other fields are
		// ignored.
		values.put("status", status);
		values.put("time_t", System.currentTimeMillis() / 1000);
		String strFilter = "iMarketID = ? and szLable = ?"; 
		selfDB.update(SelfSQLiteHelper.TB_NAME, values, strFilter,
				new String[]{sec.getiMarketID() + "",
					sec.getSzLable().trim()});
	}
	
	// 更新自选股状态
	public void updateSelfSec(short status,short marketId,String code){
		// 获取可写数据库对象
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		// 更新数据使用ContentValues，（key,value）键值对
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("time_t", System.currentTimeMillis() / 1000);
		String strFilter = "iMarketID = ? and szLable = ?"; 
		selfDB.update(SelfSQLiteHelper.TB_NAME, values, strFilter,
				new String[]{marketId + "",
					code.trim()});
	}

	/**
	 * Same row layout as the four-argument insert, taken from a SelfSec; its own time_t is
	 * replaced by the current time. No existing-key check is made, so repeating a key adds another
	 * row.
	 */
	public void insertSelfSec(SelfSec sec) {
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		// 插入数据使用ContentValues，（key,value）键值对
		ContentValues values = new ContentValues();
		values.put("iMarketID", sec.getiMarketID());
		values.put("status", sec.getStatus());
		values.put("szLable", sec.getSzLable().trim());
		values.put("time_t",System.currentTimeMillis() / 1000) ;
		values.put("uid", "user");
		values.put("name", sec.getName());
		
		selfDB.insert(SelfSQLiteHelper.TB_NAME,null,values);
	}

}
