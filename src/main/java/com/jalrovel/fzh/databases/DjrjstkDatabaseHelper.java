/*
 * Reads and updates per-security rows of the djrjstk table in djrjstk.db through one shared
 * instance. getRemote_baseinfo2 selects the row for a setcode and code and fills a
 * remote_baseinfo2 through createRemoteBaseInfo. updateCw writes the same thirty value columns
 * back over the matching row. Both methods get the database from DjrjstkSQLiteHelper and are
 * synchronized on the shared instance, so one call finishes before the next starts. Rows are only
 * read and updated here, never inserted, and DjrjstkSQLiteHelper creates no table.
 */
package com.jalrovel.fzh.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrovel.fzh.stock.bean.remote_baseinfo2;

public class DjrjstkDatabaseHelper {

    public static final String DJRJSTK_NAME = "djrjstk";
    public static final String TABLE_DJRJSTK = "djrjstk";
    private static DjrjstkDatabaseHelper sInstance = null;
    private DjrjstkSQLiteHelper mDjrjstkSQLiteHelper;

    private String[] columns = { "setcode", "code", "ssdate", "gxrq", "cwmonth",
                                 "zgb", "gjg", "fqrfrg", "frg", "zgg", "gzag",
                                 "ltag", "hg", "bg", "zpg", "zzc", "ldzc",
                                 "gdzc", "wxzc", "cqtz", "ldfz", "cqfz",
                                 "zbgjj", "yygjj", "mgjz", "gdqybl", "mggjj",
                                 "mgsy", "mgwfplr", "lrze", "jzc", "zysy",
                                 "zyly", "qtly", "yyly", "tzsy", "btsy",
                                 "yywsz", "snsytz", "lyze", "shly", "jly",
                                 "wfply", "tzmgjz", "gdrs" };

    /**
     * Builds the instance lazily on the first call. It is synchronized so two threads cannot each
     * create one. The context passed on that first call is the one kept; later contexts are
     * ignored.
     */
    public static synchronized DjrjstkDatabaseHelper getInstance( Context context ) {
        if( sInstance == null ){
            sInstance = new DjrjstkDatabaseHelper( context );
        }
        return sInstance;
    }

    private DjrjstkDatabaseHelper( Context context ) {
        mDjrjstkSQLiteHelper = new DjrjstkSQLiteHelper( context );
    }

    /**
     * Looks up the single djrjstk row for setcode and code, or returns null when there is none.
     * Synchronized like updateCw, so closing the database here never cuts off an update.
     */
    public synchronized remote_baseinfo2 getRemote_baseinfo2( short setcode, String code ) {
        // Opens the database, or reopens it after the close at the end of the previous read.
        SQLiteDatabase db = mDjrjstkSQLiteHelper.getWritableDatabase();
        remote_baseinfo2 rBaseinfo2 = null;
        if( db != null ){
            // setcode is concatenated as a number, while code is a bound argument. String.valueOf
            // turns a null code into the text "null", which is then compared like any other code.
            Cursor cursor = db.rawQuery( "select * from " + TABLE_DJRJSTK
                                         + " where setcode =" + setcode
                                         + " and code = ?",
                                         new String[] { String.valueOf( code ) } );
            // If several rows match, each one is mapped and the last one wins. With no match,
            // rbaseinfo2 stays null and null is returned.
            while( cursor.moveToNext() ) {
                rBaseinfo2 = createRemoteBaseInfo( cursor );
            }
            if( cursor != null ){
                cursor.close();
            }
            // Closes the database after every read, so each later call opens it again through
            // getWritableDatabase.
            db.close();
        }
        return rBaseinfo2;
    }

    /**
     * Overwrites thirty value columns of the row that matches the record's setcode and code.
     * setcode, code and the other columns, such as ssdate, cwmonth and gdrs, keep their values. If
     * no row matches, update changes nothing and no row is added.
     */
    public synchronized void updateCw( remote_baseinfo2 remote_baseinfo ) {
        SQLiteDatabase db = mDjrjstkSQLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( "bg", remote_baseinfo.J_bg );
        values.put( "btsy", remote_baseinfo.J_btsy );
        values.put( "cqfz", remote_baseinfo.J_cqfz );
        values.put( "cqtz", remote_baseinfo.J_cqtz );
        values.put( "fqrfrg", remote_baseinfo.J_fqrfrg );
        values.put( "frg", remote_baseinfo.J_frg );
        values.put( "gdzc", remote_baseinfo.J_gdzc );
        values.put( "gjg", remote_baseinfo.J_gjg );
        // gxrq is the one field here that createRemoteBaseInfo reads back as a long; all the
        // others are read as floats.
        values.put( "gxrq", remote_baseinfo.J_gxrq );
        values.put( "hg", remote_baseinfo.J_hg );
        values.put( "jly", remote_baseinfo.J_jly );
        values.put( "jzc", remote_baseinfo.J_jzc );
        values.put( "ldfz", remote_baseinfo.J_ldfz );
        values.put( "ldzc", remote_baseinfo.J_ldzc );
        values.put( "lyze", remote_baseinfo.J_lyze );
        values.put( "qtly", remote_baseinfo.J_qtly );
        values.put( "shly", remote_baseinfo.J_shly );
        values.put( "snsytz", remote_baseinfo.J_snsytz );
        values.put( "tzmgjz", remote_baseinfo.J_tzmgjz );
        values.put( "tzsy", remote_baseinfo.J_tzsy );
        values.put( "wfply", remote_baseinfo.J_wfply );
        values.put( "wxzc", remote_baseinfo.J_wxzc );
        values.put( "yyly", remote_baseinfo.J_yyly );
        values.put( "yywsz", remote_baseinfo.J_yywsz );
        values.put( "zbgjj", remote_baseinfo.J_zbgjj );
        values.put( "zgb", remote_baseinfo.J_zgb );
        values.put( "zgg", remote_baseinfo.J_zgg );
        values.put( "zyly", remote_baseinfo.J_zyly );
        values.put( "zysy", remote_baseinfo.J_zysy );
        values.put( "zzc", remote_baseinfo.J_zzc );
        String where = "setcode = ? and code = ?";
        // Both where arguments are strings. setcode becomes decimal text, and the Code bytes are
        // decoded with the platform default charset and trimmed. For example, a padded "600000"
        // followed by NUL bytes matches the row stored as "600000", because trim removes every
        // character at or below a space.
        db.update( TABLE_DJRJSTK,
                   values,
                   where,
                   new String[] {
                                  "" + remote_baseinfo.setcode,
                                  new String( remote_baseinfo.Code ).trim()
        } );
    }

    /**
     * Copies one row into a new remote_baseinfo2. code is read as a raw blob, gxrq as a long and
     * the rest as floats. The columns read are exactly the ones updateCw writes, plus setcode and
     * code, so each of them has to exist in the table.
     */
    private remote_baseinfo2 createRemoteBaseInfo( Cursor cursor ) {
        remote_baseinfo2 remote_baseinfo = new remote_baseinfo2();
        remote_baseinfo.setcode = cursor.getShort( cursor.getColumnIndex( "setcode" ) );
        remote_baseinfo.Code = cursor.getBlob( cursor.getColumnIndex( "code" ) );
        remote_baseinfo.J_bg = cursor.getFloat( cursor.getColumnIndex( "bg" ) );
        remote_baseinfo.J_btsy = cursor.getFloat( cursor.getColumnIndex( "btsy" ) );
        remote_baseinfo.J_cqfz = cursor.getFloat( cursor.getColumnIndex( "cqfz" ) );
        remote_baseinfo.J_cqtz = cursor.getFloat( cursor.getColumnIndex( "cqtz" ) );
        remote_baseinfo.J_fqrfrg = cursor.getFloat( cursor.getColumnIndex( "fqrfrg" ) );
        remote_baseinfo.J_frg = cursor.getFloat( cursor.getColumnIndex( "frg" ) );
        remote_baseinfo.J_gdzc = cursor.getFloat( cursor.getColumnIndex( "gdzc" ) );
        remote_baseinfo.J_gjg = cursor.getFloat( cursor.getColumnIndex( "gjg" ) );
        remote_baseinfo.J_gxrq = cursor.getLong( cursor.getColumnIndex( "gxrq" ) );
        remote_baseinfo.J_hg = cursor.getFloat( cursor.getColumnIndex( "hg" ) );
        remote_baseinfo.J_jly = cursor.getFloat( cursor.getColumnIndex( "jly" ) );
        remote_baseinfo.J_jzc = cursor.getFloat( cursor.getColumnIndex( "jzc" ) );
        remote_baseinfo.J_ldfz = cursor.getFloat( cursor.getColumnIndex( "ldfz" ) );
        remote_baseinfo.J_ldzc = cursor.getFloat( cursor.getColumnIndex( "ldzc" ) );
        remote_baseinfo.J_lyze = cursor.getFloat( cursor.getColumnIndex( "lyze" ) );
        remote_baseinfo.J_qtly = cursor.getFloat( cursor.getColumnIndex( "qtly" ) );
        remote_baseinfo.J_shly = cursor.getFloat( cursor.getColumnIndex( "shly" ) );
        remote_baseinfo.J_snsytz = cursor.getFloat( cursor.getColumnIndex( "snsytz" ) );
        remote_baseinfo.J_tzmgjz = cursor.getFloat( cursor.getColumnIndex( "tzmgjz" ) );
        remote_baseinfo.J_tzsy = cursor.getFloat( cursor.getColumnIndex( "tzsy" ) );
        remote_baseinfo.J_wfply = cursor.getFloat( cursor.getColumnIndex( "wfply" ) );
        remote_baseinfo.J_wxzc = cursor.getFloat( cursor.getColumnIndex( "wxzc" ) );
        remote_baseinfo.J_yyly = cursor.getFloat( cursor.getColumnIndex( "yyly" ) );
        remote_baseinfo.J_yywsz = cursor.getFloat( cursor.getColumnIndex( "yywsz" ) );
        remote_baseinfo.J_zbgjj = cursor.getFloat( cursor.getColumnIndex( "zbgjj" ) );
        remote_baseinfo.J_zgb = cursor.getFloat( cursor.getColumnIndex( "zgb" ) );
        remote_baseinfo.J_zgg = cursor.getFloat( cursor.getColumnIndex( "zgg" ) );
        remote_baseinfo.J_zyly = cursor.getFloat( cursor.getColumnIndex( "zyly" ) );
        remote_baseinfo.J_zysy = cursor.getFloat( cursor.getColumnIndex( "zysy" ) );
        remote_baseinfo.J_zzc = cursor.getFloat( cursor.getColumnIndex( "zzc" ) );
        return remote_baseinfo;
    }
}
