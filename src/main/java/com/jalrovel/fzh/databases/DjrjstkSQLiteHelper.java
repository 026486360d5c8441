/*
 * Opens djrjstk.db at version 1 for DjrjstkDatabaseHelper. onCreate and onUpgrade do nothing, so
 * this helper creates no tables. A database file it creates fresh is empty, and the djrjstk table
 * must already be in the file for the queries to succeed.
 */
package com.jalrovel.fzh.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DjrjstkSQLiteHelper extends SQLiteOpenHelper {

    public static final String DJRJSTK_DB_NAME = "djrjstk.db";
    public static final String DJRJSTK_NAME = "djrjstk";
    public static final String TABLE_DJRJSTK = "djrjstk";
    /**
     * Raising this number makes SQLiteOpenHelper call the empty onUpgrade, which leaves the schema
     * unchanged.
     */
    private static int DB_VERSION = 1;
    private String[] columns = { "setcode", "code", "ssdate", "gxrq", "cwmonth",
                                 "zgb", "gjg", "fqrfrg", "frg", "zgg", "gzag",
                                 "ltag", "hg", "bg", "zpg", "zzc", "ldzc",
                                 "gdzc", "wxzc", "cqtz", "ldfz", "cqfz",
                                 "zbgjj", "yygjj", "mgjz", "gdqybl", "mggjj",
                                 "mgsy", "mgwfplr", "lrze", "jzc", "zysy",
                                 "zyly", "qtly", "yyly", "tzsy", "btsy",
                                 "yywsz", "snsytz", "lyze", "shly", "jly",
                                 "wfply", "tzmgjz", "gdrs" };

    public DjrjstkSQLiteHelper( Context context ) {
        super( context, DJRJSTK_DB_NAME, null, DB_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
    }
}
