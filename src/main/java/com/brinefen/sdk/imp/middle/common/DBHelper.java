package com.brinefen.sdk.imp.middle.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK's one message database. The tables are made by DBManager.createMessage (through
 * SQLFunction.initTable), not here.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "yofi_message.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
