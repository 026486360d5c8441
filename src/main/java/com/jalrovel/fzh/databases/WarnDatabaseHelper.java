/*
 * Keeps alert records in warn_table of the shared fzh.db, matched by market id plus trimmed label.
 * Each row carries the thresholds max, min, zf, df, hsl and yxq alongside the watch-list columns.
 * Reads select eleven columns, map each row into a WarnData through buildSelfSec, close the cursor
 * and database, and return null when nothing matches. Writes stamp time_t with seconds since the
 * epoch, and inserts make no existing-key check. Rows with status 4 are hidden from both lists,
 * and getStockSelfSecs also hides status 2 and puts the newest rows first.
 */
package com.jalrovel.fzh.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrovel.fzh.entity.WarnData;

import java.util.ArrayList;
import java.util.List;

public class WarnDatabaseHelper {

	private Context mContext;
	private SelfSQLiteHelper mSqlHelper = null;
	private static WarnDatabaseHelper mInstance = null ;
	/**
	 * SelfSQLiteHelper.createWarnTab creates the table under this name, so it must match what the
	 * queries here use.
	 */
	public static String TB_NAME = "warn_table";
	public WarnDatabaseHelper(Context context){
		mContext = context ;
		mSqlHelper = new SelfSQLiteHelper(mContext) ;
	}
	/**
	 * Lazily creates one process-wide instance; the context from the first call is kept, and later
	 * context arguments are ignored.
	 */
	public static WarnDatabaseHelper getInstance(Context context){
		if(mInstance == null){
			mInstance = new WarnDatabaseHelper(context) ;
		}
		return mInstance ;
	}
	
	/**
	 * 获取预警列表（status 不为 4）
	 */
	public List<WarnData> getSelfSecs(){
		List<WarnData> selfSecs = null ;
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase() ;
		if(selfDB != null){
			String selection = " status != 4 " ;
			Cursor cursor = selfDB.query(TB_NAME,
					new String[]{"iMarketID","szLable","status","time_t","name","max","min","zf","df","hsl","yxq"}, selection, null, null, null, null);
			// If no row matches, the list is never created and null is returned.
			if(cursor != null && cursor.getCount() > 0){
				selfSecs = new ArrayList<WarnData>() ;
				while(cursor.moveToNext()){
					WarnData sec = new WarnData() ;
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
	

	// 更新预警状态及数据
	public void updateSelfSec(short status,WarnData sec){
		// 获取可写数据库对象
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		// 更新数据使用ContentValues，（key,value）键值对
		ContentValues values = new ContentValues();
		// Status and every threshold column are overwritten from sec on all rows with sec's key,
		// while name and uid are left unchanged.
		values.put("status", status);
		values.put("max", sec.getMax());
		values.put("min", sec.getMin());
		values.put("zf", sec.getZf());
		values.put("df", sec.getDf());
		values.put("hsl", sec.getHsl());
		// The yxq column holds getYsqType, and buildSelfSec reads it back through setYsqType.
		values.put("yxq", sec.getYsqType());
		values.put("time_t", System.currentTimeMillis() / 1000);
		String strFilter = "iMarketID = ? and szLable = ?"; 
		selfDB.update(TB_NAME, values, strFilter,
				new String[]{sec.getiMarketID() + "",
					sec.getSzLable().trim()});
	}	

	//判断是否存在
	public WarnData isSelfSecExist(short iMarketID,String code){
		WarnData selfSec = null ;
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		if(selfDB != null){
			Cursor cursor = null ;
			String strFilter = "iMarketID = ? and szLable = ?" ;
			cursor = selfDB.query(TB_NAME, new String[]{"iMarketID","szLable","status",
					"time_t","name","max","min","zf","df","hsl","yxq"}, strFilter,
					new String[]{iMarketID + "",code.trim()}, null, null, null) ;
			if(cursor != null && cursor.getCount() > 0){
				// If several rows share the key, only the first one the cursor yields is returned.
				if(cursor.moveToFirst()){
					selfSec = new WarnData() ;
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
	

	// 添加预警
	public void insertSelfSec(WarnData sec){
		// 获取可写数据库对象
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase();
		// 插入数据使用ContentValues，（key,value）键值对
		ContentValues values = new ContentValues();
		values.put("iMarketID", sec.getiMarketID());
		values.put("status", sec.getStatus());
		values.put("szLable", sec.getSzLable().trim());
		values.put("time_t",System.currentTimeMillis() / 1000) ;
		values.put("uid", "user");
		values.put("name", sec.getName());
		values.put("max", sec.getMax());
		values.put("min", sec.getMin());
		values.put("zf", sec.getZf());
		values.put("df", sec.getDf());
		values.put("hsl", sec.getHsl());
		values.put("yxq", sec.getYsqType());
		selfDB.insert(TB_NAME,null,values);
	}

	
	//获取预警列表（status 不为 2 和 4），按 _id 倒序
	public List<WarnData> getStockSelfSecs(){
		List<WarnData> selfSecs = null ;
		SQLiteDatabase selfDB = mSqlHelper.getWritableDatabase() ;
		if(selfDB != null){
			// The ORDER BY rides inside the selection after the filter. AUTOINCREMENT ids only
			// grow, so descending _id puts the latest inserts first, e.g. ids 3, 7, 9 come back as
			// 9, 7, 3.
			String selection = "  (status != 2 and status != 4) order by _id desc " ;
			Cursor cursor = selfDB.query(TB_NAME,
					new String[]{"iMarketID","szLable","status","time_t","name","max","min","zf","df","hsl","yxq"}, selection, null, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				selfSecs = new ArrayList<WarnData>() ;
				while(cursor.moveToNext()){
					WarnData sec = new WarnData() ;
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
	
	/**
	 * Reads all eleven columns by name; each of the three read methods here selects exactly these.
	 */
	private void buildSelfSec(WarnData sec,Cursor cursor){
		sec.setiMarketID(cursor.getShort(cursor.getColumnIndex("iMarketID")));
		sec.setStatus(cursor.getShort(cursor.getColumnIndex("status")));
		sec.setSzLable(cursor.getString(cursor.getColumnIndex("szLable")));
		sec.setTime_T(cursor.getLong(cursor.getColumnIndex("time_t")));
		sec.setName(cursor.getString(cursor.getColumnIndex("name")));
		sec.setMax(cursor.getDouble(cursor.getColumnIndex("max")));
		sec.setMin(cursor.getDouble(cursor.getColumnIndex("min")));
		sec.setZf(cursor.getDouble(cursor.getColumnIndex("zf")));
		sec.setDf(cursor.getDouble(cursor.getColumnIndex("df")));
		sec.setHsl(cursor.getDouble(cursor.getColumnIndex("hsl")));
		sec.setYsqType(cursor.getInt(cursor.getColumnIndex("yxq")));
	}
}
