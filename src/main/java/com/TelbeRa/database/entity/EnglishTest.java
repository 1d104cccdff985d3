/*
 * Stores English test records in the SQLite table Test and maps each row to an EnglishTest object.
 * The static methods get the shared database from DBHelper, and every read path fills objects with
 * the same column-to-setter sequence, looking up each column index by name. Rows move through sync
 * states in two steps: getUnsyncedTests returns rows with syncStatus 0, then setSyncStatusSyncing
 * marks the given ids as 2 in one statement. Objects can also pass between Android components as a
 * Parcel, and writeToParcel and the Parcel constructor must keep the same field order. DBHelper
 * calls onCreate and onUpgrade to build the table.
 */
package com.TelbeRa.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.TelbeRa.database.DBHelper;

import java.util.ArrayList;

public class EnglishTest implements Parcelable {

    /**
     * Saved in the testId column and used as the key by get, update and setSyncStatusSyncing;
     * nothing in the schema keeps it unique.
     */
    public String testId;

    public String paymentId;

    public String language;

    /**
     * Starts at -1 from the no-argument constructor. The column is TEXT, so a score of 85 is
     * stored as the text 85, and cursor.getInt reads it back as 85.
     */
    public int score;

    public String testState;

    public String startedOn;

    /**
     * Kept as text, so the no-argument get sorts on it as a string.
     */
    public String completedOn;

    /**
     * One of the DBHelper SYNC_STATUS values; a new object keeps Java's default 0,
     * SYNC_STATUS_NOT_SYNCED, until it is set.
     */
    public int syncStatus;

    public String scoreLink;

    //
    // Share methods
    //

    public static void add(EnglishTest test) {
        // insertOrThrow failures reach the caller. testId has no unique constraint, so adding the
        // same id twice stores two rows.
        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insertOrThrow(TABLE, null, test.getValues());
    }

    /**
     * Removes every row of Test, because a null where clause matches all rows. Any exception is
     * caught and dropped, so the caller gets no sign of failure.
     */
    public static void deleteTestData() {
        try {
            DBHelper dbHelper = DBHelper.get();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Returns one row whose testId matches, or null when none does; if add stored the id more than
     * once, only one of the copies is returned.
     */
    public static EnglishTest get(String testId) {
        EnglishTest test = null;

        String selection = ENTRY_ID_CN + "=?";
        String[] whereArgs = new String[]{
                testId
        };

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE, null, selection, whereArgs, null, null, null);
        // moveToFirst is false on an empty result, which leaves test null.
        if (cursor.moveToFirst()) {
            test = new EnglishTest();
            test.setTestId(cursor.getString(getTestIdIndex(cursor)));
            test.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
            test.setLanguage(cursor.getString(getLanguageIndex(cursor)));
            test.setTestState(cursor.getString(getTestStateIndex(cursor)));
            test.setScore(cursor.getInt(getScoreIndex(cursor)));
            test.setStartedOn(cursor.getString(getStartedOnIndex(cursor)));
            test.setCompletedOn(cursor.getString(getCompletedOnIndex(cursor)));
            test.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
            test.setScoreLink(cursor.getString(getScoreLinkIndex(cursor)));
        }
        cursor.close();

        return test;
    }

    /**
     * Returns every row sorted by completedOn in descending order. The column is TEXT, so this is
     * string order, and rows with a null completedOn come last because SQLite sorts NULL below any
     * value. An empty table gives an empty list, not null.
     */
    public static ArrayList<EnglishTest> get() {
        ArrayList<EnglishTest> entryList = new ArrayList<EnglishTest>();

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, ENTRY_COMPLETEDON_CN + " DESC");

        if (cursor.moveToFirst()) {
            do {
                EnglishTest test = new EnglishTest();
                test.setTestId(cursor.getString(getTestIdIndex(cursor)));
                test.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
                test.setLanguage(cursor.getString(getLanguageIndex(cursor)));
                test.setTestState(cursor.getString(getTestStateIndex(cursor)));
                test.setScore(cursor.getInt(getScoreIndex(cursor)));
                test.setStartedOn(cursor.getString(getStartedOnIndex(cursor)));
                test.setCompletedOn(cursor.getString(getCompletedOnIndex(cursor)));
                test.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
                test.setScoreLink(cursor.getString(getScoreLinkIndex(cursor)));
                entryList.add(test);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return entryList;
    }

    // returns a list of objects which sync_status = SYNC_STATUS_NOT_SYNCED
    public static ArrayList<EnglishTest> getUnsyncedTests() {
        ArrayList<EnglishTest> entryList = new ArrayList<EnglishTest>();

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        // syncStatus has INTEGER affinity, so the text argument 0 is converted before the
        // comparison and matches rows stored as 0. Rows already at 1 or 2 are left out.
        String selection = ENTRY_SYNC_STATUS_CN + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(DBHelper.SYNC_STATUS_NOT_SYNCED)
        };

        Cursor cursor = db.query(TABLE, null, selection, whereArgs, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                EnglishTest test = new EnglishTest();
                test.setTestId(cursor.getString(getTestIdIndex(cursor)));
                test.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
                test.setLanguage(cursor.getString(getLanguageIndex(cursor)));
                test.setTestState(cursor.getString(getTestStateIndex(cursor)));
                test.setScore(cursor.getInt(getScoreIndex(cursor)));
                test.setStartedOn(cursor.getString(getStartedOnIndex(cursor)));
                test.setCompletedOn(cursor.getString(getCompletedOnIndex(cursor)));
                test.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
                test.setScoreLink(cursor.getString(getScoreLinkIndex(cursor)));
                entryList.add(test);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return entryList;
    }

    /**
     * Marks every listed test as SYNCING with one UPDATE. A null or empty list returns at once,
     * which also guarantees that index 0 below exists.
     */
    public static void setSyncStatusSyncing(ArrayList<EnglishTest> testList) {
        if (testList == null || testList.size() == 0) {
            return;
        }

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {

            // For three tests the statement becomes update Test set syncStatus=2 where testId=? or
            // testId=?or testId=?, with the three ids bound in list order. SQLite reads ?or as two
            // tokens.
            String sql = "update " + TABLE + " set " + ENTRY_SYNC_STATUS_CN + "="
                    + DBHelper.SYNC_STATUS_SYNCING + " where ";
            String whereArgs[] = new String[testList.size()];

            sql += ENTRY_ID_CN + "=? ";
            // The first id is added without a leading or, and each later one adds or, so n ids
            // give n placeholders, one for each slot of whereArgs. All rows that share an id are
            // updated.
            whereArgs[0] = testList.get(0).getTestId();
            for (int i = 1; i < testList.size(); i++) {
                sql += "or " + ENTRY_ID_CN + "=?";
                whereArgs[i] = testList.get(i).getTestId();
            }

            db.execSQL(sql, whereArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites every column of the rows whose testId matches and returns how many rows changed,
     * which is 0 when no row matches. Any Throwable ends the transaction without marking it
     * successful, so the change is rolled back and 0 is returned as well; the caller cannot tell
     * these two zero cases apart.
     */
    public static int update(EnglishTest test) {
        int rows = 0;

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {
            // --- Update
            String selection = ENTRY_ID_CN + "=?";
            String[] whereArgs = new String[]{
                    test.getTestId()
            };
            // The returned count can be more than 1 when several rows share the testId.
            rows = db.update(TABLE, test.getValues(), selection, whereArgs);

            db.setTransactionSuccessful();
        } catch (Throwable e) {
            db.endTransaction();
            return 0;
        }

        db.endTransaction();

        return rows;
    }

    //
    // Override methods
    //

    public EnglishTest() {
        // Only score gets a starting value here; syncStatus keeps Java's default 0.
        score = -1;
    }

    @Override
    public String toString() {
        // Leaves out score and scoreLink.
        return "testId = " + testId + " paymentId= "+ paymentId+ " language = " + language + " teststate = " + testState
                + " startedon = " + startedOn + " completedOn = " + completedOn + " syncstatus = " + syncStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes scoreLink before syncStatus, which differs from the column order. The Parcel
     * constructor reads in exactly this order, because Parcel reads by position; changing the
     * order in one place without the other would shift every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(testId);
        dest.writeString(paymentId);
        dest.writeString(language);
        dest.writeString(testState);
        dest.writeInt(score);
        dest.writeString(startedOn);
        dest.writeString(completedOn);
        dest.writeString(scoreLink);
        dest.writeInt(syncStatus);
    }

    /**
     * Parcelable needs this static CREATOR so that Android can rebuild single objects and arrays
     * from a Parcel.
     */
    public static final Creator<EnglishTest> CREATOR = new Creator<EnglishTest>() {
        public EnglishTest createFromParcel(Parcel in) {
            return new EnglishTest(in);
        }

        public EnglishTest[] newArray(int size) {
            return new EnglishTest[size];
        }
    };

    public EnglishTest(Parcel in) {
        testId = in.readString();
        paymentId = in.readString();
        language = in.readString();
        testState = in.readString();
        score = in.readInt();
        startedOn = in.readString();
        completedOn = in.readString();
        scoreLink = in.readString();
        syncStatus = in.readInt();
    }

    //
    // Getter & Setter
    //

    public final String getTestId() {
        return testId;
    }

    public final void setTestId(String testId) {
        this.testId = testId;
    }

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final int getScore() {
        return score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final String getTestState() {
        return testState;
    }

    public final void setTestState(String testState) {
        this.testState = testState;
    }

    public final String getStartedOn() {
        return startedOn;
    }

    public final void setStartedOn(String startedOn) {
        this.startedOn = startedOn;
    }

    public final String getCompletedOn() {
        return completedOn;
    }

    public final void setCompletedOn(String completedOn) {
        this.completedOn = completedOn;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getScoreLink() {
        return scoreLink;
    }

    public void setScoreLink(String scoreLink) {
        this.scoreLink = scoreLink;
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }


    //
    // Private Defines
    //

    private static final String TABLE = "Test";

    private static final String ENTRY_ID_CN = "testId";
    private static final String ENTRY_PAYMENTID_CN = "paymentId";
    private static final String ENTRY_LANGUAGE_CN = "language";
    private static final String ENTRY_TESTSTATE_CN = "testState";
    private static final String ENTRY_SCORE_CN = "score";
    private static final String ENTRY_SCORELINK_CN = "scoreLink";
    private static final String ENTRY_STARTEDON_CN = "startedOn";
    private static final String ENTRY_COMPLETEDON_CN = "completedOn";
    private static final String ENTRY_SYNC_STATUS_CN = "syncStatus";

    //
    // Helper Methods
    //

    public final ContentValues getValues() {
        // Puts all nine data columns, testId included, and leaves _id out so SQLite assigns it on
        // insert; update therefore writes the same testId back.
        ContentValues values = new ContentValues();
        values.put(ENTRY_ID_CN, testId);
        values.put(ENTRY_PAYMENTID_CN, paymentId);
        values.put(ENTRY_LANGUAGE_CN, language);
        values.put(ENTRY_TESTSTATE_CN, testState);
        values.put(ENTRY_SCORE_CN, score);
        values.put(ENTRY_STARTEDON_CN, startedOn);
        values.put(ENTRY_COMPLETEDON_CN, completedOn);
        values.put(ENTRY_SYNC_STATUS_CN, syncStatus);
        values.put(ENTRY_SCORELINK_CN, scoreLink);

        return values;
    }

    /**
     * _id INTEGER PRIMARY KEY is the rowid alias and the table's only key. score is declared TEXT
     * even though the object keeps it as an int.
     */
    public static void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE + "("
                + "_id INTEGER PRIMARY KEY"
                + "," + ENTRY_ID_CN + " TEXT"
                + "," + ENTRY_PAYMENTID_CN + " TEXT"
                + "," + ENTRY_LANGUAGE_CN + " TEXT"
                + "," + ENTRY_TESTSTATE_CN + " TEXT"
                + "," + ENTRY_SCORE_CN + " TEXT"
                + "," + ENTRY_STARTEDON_CN + " TEXT"
                + "," + ENTRY_COMPLETEDON_CN + " TEXT"
                + "," + ENTRY_SCORELINK_CN + " TEXT"
                + "," + ENTRY_SYNC_STATUS_CN + " INTEGER"
                + ")";
        db.execSQL(sql);
    }

    /**
     * Creates the Test table only when the old version is 1. Errors from the create, such as the
     * table already existing, are caught here so they don't reach DBHelper.onUpgrade; any other
     * old version makes no change.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            try {
                onCreate(db);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Each helper looks its column up by name on every call, so the read loops make one lookup per
     * column for each row.
     */
    public final static int getTestIdIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_ID_CN);
    }

    public final static int getLanguageIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_LANGUAGE_CN);
    }

    public final static int getScoreIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_SCORE_CN);
    }

    public final static int getTestStateIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_TESTSTATE_CN);
    }

    public final static int getStartedOnIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_STARTEDON_CN);
    }

    public final static int getCompletedOnIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_COMPLETEDON_CN);
    }

    public final static int getSyncStatusIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_SYNC_STATUS_CN);
    }

    public final static int getScoreLinkIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_SCORELINK_CN);
    }

    public final static int getPaymentIdIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_PAYMENTID_CN);
    }

    /**
     * Cursor.getColumnIndex returns -1 when the cursor has no column with that name.
     */
    public final static int getColumnIndex(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }

}
