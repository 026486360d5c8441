/*
 * Reads and updates the codeattr table of hqinfo.db for one security at a time, through one shared
 * instance. getHqinfoDB selects the row for a setcode and code, builds an hqinfodb through
 * createInfo and then closes the database. updateHqInfo writes the four peeks counters back to the
 * matching row.
 */
package com.jalrovel.fzh.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrovel.fzh.stock.bean.hqinfodb;

public class HqinfoDatabaseHelper {

    public static final String HQINFO_NAME = "hqinfo";
    public static final String TABLE_CODEATTR = "codeattr";
    private static HqinfoDatabaseHelper sInstance = null;
    private HqinfoSQLiteHelper mHqinfoSQLiteHelper;

    /**
     * Creates the shared instance on first use and keeps the context passed on that call.
     */
    public static HqinfoDatabaseHelper getInstance( Context context ) {
        if( sInstance == null ){
            sInstance = new HqinfoDatabaseHelper( context );
        }
        return sInstance;
    }

    private HqinfoDatabaseHelper( Context context ) {
        mHqinfoSQLiteHelper = new HqinfoSQLiteHelper( context );
    }

    public hqinfodb getHqinfoDB( short setcode, String code ) {
        SQLiteDatabase db = mHqinfoSQLiteHelper.getWritableDatabase();
        hqinfodb hqinfo = null;
        if( db != null ){
            // A null code is bound as the text "null". With several matching rows the last one is
            // kept; with none, the result is null.
            Cursor cursor = db.rawQuery( "select * from " + TABLE_CODEATTR
                                         + " where setcode =" + setcode
                                         + " and code = ?",
                                         new String[] { String.valueOf( code ) } );
            while( cursor.moveToNext() ) {
                hqinfo = createInfo( cursor );
            }
            if( cursor != null ){
                cursor.close();
            }
            db.close();
        }
        return hqinfo;
    }

    /**
     * Only cwpeeks, gbpeeks, dypeeks and hypeeks change. The row is found by setcode as decimal
     * text and by the trimmed code string, and no row is added when none matches.
     */
    public void updateHqInfo( hqinfodb hq ) {
        SQLiteDatabase db = mHqinfoSQLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( "cwpeeks", hq.cwpeeks );
        values.put( "gbpeeks", hq.gbpeeks );
        values.put( "dypeeks", hq.dypeeks );
        values.put( "hypeeks", hq.hypeeks );
        String where = "setcode = ? and code = ?";
        db.update( TABLE_CODEATTR,
                   values,
                   where,
                   new String[] {
                                  "" + hq.setcode,
                                  new String( hq.code ).trim()
        } );
    }

    private hqinfodb createInfo( Cursor cursor ) {
        hqinfodb hqinfo = new hqinfodb();
        hqinfo.setcode = cursor.getShort( cursor.getColumnIndex( "setcode" ) );
        // code is read as a string here, whereas DjrjstkDatabaseHelper reads its code column as a
        // blob.
        hqinfo.code = cursor.getString( cursor.getColumnIndex( "code" ) );
        hqinfo.cwpeeks = cursor.getInt( cursor.getColumnIndex( "cwpeeks" ) );
        hqinfo.gbpeeks = cursor.getInt( cursor.getColumnIndex( "gbpeeks" ) );
        hqinfo.dypeeks = cursor.getInt( cursor.getColumnIndex( "dypeeks" ) );
        hqinfo.hypeeks = cursor.getInt( cursor.getColumnIndex( "hypeeks" ) );
        return hqinfo;
    }
}
