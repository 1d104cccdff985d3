/*
 * Keeps one process-wide SQLiteOpenHelper for the database file TelbeRaTestApp.db and lets the
 * entity classes reach it through the static get, getReadable and getWritable methods. Building
 * and upgrading the schema is handed to Payment, EnglishTest and TestResponse, each of which
 * handles its own table, inside one transaction per event. The SYNC_STATUS constants are the
 * shared values of the entities' syncStatus columns.
 */
package com.TelbeRa.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.TelbeRa.common.CAApplication;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.database.entity.Payment;
import com.TelbeRa.database.entity.TestResponse;

public class DBHelper extends SQLiteOpenHelper {

    public static DBHelper instance;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * as oldVersion; a database at version 1, for example, gets onUpgrade(db, 1, 2).
     */
    private static final int DATABASE_VERSION = 2;

    // Defines
    private static final String DATABASE_NAME = "TelbeRaTestApp.db";

    /**
     * Values kept in each entity's syncStatus column: the unsynced queries select 0, and
     * setSyncStatusSyncing writes 2.
     */
    public static final int SYNC_STATUS_NOT_SYNCED = 0;
    public static final int SYNC_STATUS_SYNCED = 1;
    public static final int SYNC_STATUS_SYNCING = 2;

    // Share methods

    public DBHelper(Context context) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // holds no Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

        // Opening here runs onCreate or onUpgrade during construction, so schema work happens on
        // the first get call and not on the first query.
        getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls still share one helper; any context passed after
     * the first call is ignored.
     */
    public static synchronized DBHelper get(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }

        return instance;
    }

    public static synchronized DBHelper get() {
        return get(CAApplication.getApplication());
    }

    public static SQLiteDatabase getReadable() {
        return get().getReadableDatabase();
    }

    public static SQLiteDatabase getWritable() {
        return get().getWritableDatabase();
    }

    // Override methods

    @Override
    public void onCreate(SQLiteDatabase db) {
        // If any table's create throws, setTransactionSuccessful is skipped, endTransaction
        // rolls back all three, and the error leaves the version unset so the next open retries.
        db.beginTransaction();
        try {

            // -----------------------------------
            // --- Call onCreate for each DB ----
            // -----------------------------------
            Payment.onCreate(db);
			EnglishTest.onCreate(db); 
			TestResponse.onCreate(db);
            // -----------------------------------
            // -----------------------------------

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each entity upgrades its own table in this fixed order, inside one transaction; if any step
     * throws, setTransactionSuccessful is skipped, none of the steps are kept, and the error
     * reaches SQLiteOpenHelper.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {

            // -----------------------------------
            // --- Call onUpgrade for each DB ----
            // -----------------------------------
            Payment.onUpgrade(db, oldVersion, newVersion);
            EnglishTest.onUpgrade(db, oldVersion, newVersion);
            TestResponse.onUpgrade(db, oldVersion, newVersion);
            // -----------------------------------
            // -----------------------------------
            db.setTransactionSuccessful();	
        } finally {
            db.endTransaction();
        }
    }
}
