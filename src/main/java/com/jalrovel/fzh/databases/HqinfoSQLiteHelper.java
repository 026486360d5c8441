/*
 * Opens hqinfo.db at version 1. onCreate and onUpgrade are empty, so no codeattr table is created
 * here and the file must already contain it.
 */
package com.jalrovel.fzh.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HqinfoSQLiteHelper extends SQLiteOpenHelper {

    public static final String HQINFO_DB_NAME = "hqinfo.db";
    public static final String HQINFO_NAME = "hqinfo";
    public static final String TABLE_CODEATTR = "codeattr";
    private static int DB_VERSION = 1;
    private static HqinfoSQLiteHelper sInstance = null;

    /**
     * Returns one shared helper, but the public constructor still allows separate instances, and
     * HqinfoDatabaseHelper builds its own that way.
     */
    public static HqinfoSQLiteHelper getInstance( Context context ) {
        if( sInstance == null ){
            sInstance = new HqinfoSQLiteHelper( context );
        }
        return sInstance;
    }

    public HqinfoSQLiteHelper( Context context ) {
        super( context, HQINFO_DB_NAME, null, DB_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
    }
}
