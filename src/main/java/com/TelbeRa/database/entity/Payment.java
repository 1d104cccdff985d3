/*
 * Stores payment records in the SQLite table Payment and maps each row to a Payment object,
 * reaching the shared database through DBHelper. Rows are found by the transId column, which holds
 * transactionId, or by paymentId, and every read path fills objects with the same column-to-setter
 * sequence. update inserts or updates depending on whether a row with the transactionId exists,
 * while add inserts without checking. Syncing follows the same two steps as EnglishTest:
 * getUnsyncedPayment returns rows with syncStatus 0, and setSyncStatusSyncing marks the given
 * transaction ids as 2. writeToParcel and the Parcel constructor carry the same nine fields in one
 * shared order.
 */
package com.TelbeRa.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.TelbeRa.database.DBHelper;

import java.util.ArrayList;

public class Payment implements Parcelable {

    /**
     * Saved in the transId column and used as the lookup key by get, update and
     * setSyncStatusSyncing.
     */
    public String transactionId;

    public String userId;

    public String paymentId;

    /**
     * Kept as text in both the object and its TEXT column, so no numeric conversion happens on
     * save or load.
     */
    public String amount;

    /**
     * Stored as TEXT; getPendingTests matches only the exact string 1.
     */
    public String paymentState;

    /**
     * Holds PAYMENT_ACTIVE or PAYMENT_INACTIVE; getPendingTests selects PAYMENT_ACTIVE only.
     */
    public int isActive;

    /**
     * Saved in the initTime column.
     */
    public String transactionStartTime;

    public String userInfo;

    /**
     * One of the DBHelper SYNC_STATUS values; a new Payment() starts at 0, SYNC_STATUS_NOT_SYNCED.
     */
    public int syncStatus;

    /**
     * Values of isActive. A Payment built with the no-argument constructor has isActive 0,
     * PAYMENT_INACTIVE.
     */
    public static final int PAYMENT_INACTIVE = 0;
    public static final int PAYMENT_ACTIVE = 1;

    //
    // Share methods
    //

    public static void add(Payment payment) {
        // The table's only unique key is _id, which getValues never sets, so CONFLICT_IGNORE has
        // no conflict to ignore and a second add with the same transactionId stores a second row.
        // The row id, or -1, returned by insertWithOnConflict is dropped.
        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insertWithOnConflict(TABLE, null, payment.getValues(),
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns one row whose transId matches, or null when none does; when several rows share the
     * id, only one of them is returned.
     */
    public static Payment get(String transactionId) {
        Payment payment = null;

        String selection = ENTRY_UID_CN + "=?" ;
        String[] whereArgs = new String[]{
                transactionId
        };

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE, null, selection, whereArgs, null, null, null);
        // moveToFirst is false on an empty result, which leaves payment null.
        if (cursor.moveToFirst()) {
            payment = new Payment();
            payment.setTransactionId(cursor.getString(getTransactionIdIndex(cursor)));
            payment.setUserId(cursor.getString(getUserIdIndex(cursor)));
            payment.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
            payment.setAmount(cursor.getString(getAmountIndex(cursor)));
            payment.setPaymentState(cursor.getString(getPaymentStateIndex(cursor)));
            payment.setIsActive(cursor.getInt(getIsActiveIndex(cursor)));
            payment.setTransactionStartTime(cursor.getString(getInitTimeIndex(cursor)));
            payment.setUserInfo(cursor.getString(getUserInfoIndex(cursor)));
            payment.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
        }
        cursor.close();

        return payment;
    }

    // returns only the active payments whose state is "1"
    public static ArrayList<Payment> getPendingTests() {
        ArrayList<Payment> pendingTestList = new ArrayList<Payment>();

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // isActive has INTEGER affinity, so the argument 1 is converted to a number and matches
        // rows that hold 1. paymentState is TEXT and is compared as a string, so a stored 01 or "
        // 1" does not match 1.
        String selection = ENTRY_ISACTIVE_CN + "=? and "+ ENTRY_PAYMENT_STATE_CN+"=?";
        String[] whereArgs = new String[]{
                String.valueOf(PAYMENT_ACTIVE),"1"
        };

        // When no row matches, the caller gets an empty list, not null.
        Cursor cursor = db.query(TABLE, null, selection, whereArgs, null, null, null);

        if (cursor.moveToFirst()) {
            do {
            	Payment payment = new Payment();
                payment.setTransactionId(cursor.getString(getTransactionIdIndex(cursor)));
                payment.setUserId(cursor.getString(getUserIdIndex(cursor)));
                payment.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
                payment.setAmount(cursor.getString(getAmountIndex(cursor)));
                payment.setPaymentState(cursor.getString(getPaymentStateIndex(cursor)));
                payment.setIsActive(cursor.getInt(getIsActiveIndex(cursor)));
                payment.setTransactionStartTime(cursor.getString(getInitTimeIndex(cursor)));
                payment.setUserInfo(cursor.getString(getUserInfoIndex(cursor)));
                payment.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
                pendingTestList.add(payment);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return pendingTestList;
    }

    /**
     * Looks for a row with the payment's transactionId. If one exists, every column of all
     * matching rows is overwritten; otherwise a new row is inserted.
     */
    public static void update(Payment payment) {
        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The existence check and the insert or update share one transaction, so they commit
        // together. If anything throws, neither is kept and the error reaches the caller.
        db.beginTransaction();
        try {
            String selection = ENTRY_UID_CN + "=?";
            String[] whereArgs = new String[]{
            		payment.getTransactionId()
            };

            // First check that such id exists
            Cursor cursor = db.query(TABLE, null, selection, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {

                // Update
                cursor.close();
                String[] updateWhereArgs = new String[]{payment.getTransactionId()};
                // Every row with this transId is updated, so duplicate rows left by add all
                // receive the same values.
                db.update(TABLE, payment.getValues(), selection, updateWhereArgs);

            } else {
                cursor.close();
                // Insert
                db.insertWithOnConflict(TABLE, null, payment.getValues(),
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Reached only when neither the query nor the write threw, so endTransaction then
            // commits the check and the write together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // all payments
    public static ArrayList<Payment> get() {
        // Returns all rows in the order SQLite yields them, since no ORDER BY is given; an empty
        // table gives an empty list, not null.
        ArrayList<Payment> pendingTestList = new ArrayList<Payment>();

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
            	Payment payment = new Payment();
                payment.setTransactionId(cursor.getString(getTransactionIdIndex(cursor)));
                payment.setUserId(cursor.getString(getUserIdIndex(cursor)));
                payment.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
                payment.setAmount(cursor.getString(getAmountIndex(cursor)));
                payment.setPaymentState(cursor.getString(getPaymentStateIndex(cursor)));
                payment.setIsActive(cursor.getInt(getIsActiveIndex(cursor)));
                payment.setTransactionStartTime(cursor.getString(getInitTimeIndex(cursor)));
                payment.setUserInfo(cursor.getString(getUserInfoIndex(cursor)));
                payment.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
                pendingTestList.add(payment);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return pendingTestList;
    }

    // returns a list of objects which sync_status = SYNC_STATUS_NOT_SYNCED
    public static ArrayList<Payment> getUnsyncedPayment() {
        ArrayList<Payment> entryList = new ArrayList<Payment>();

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        // Only syncStatus 0 is selected, so once setSyncStatusSyncing has moved the returned rows
        // to 2, the next call leaves them out.
        String selection = ENTRY_SYNC_STATUS_CN + "=?";
        String[] whereArgs = new String[]{
                String.valueOf(DBHelper.SYNC_STATUS_NOT_SYNCED)
        };

        Cursor cursor = db.query(TABLE, null, selection, whereArgs, null, null, null);

        if (cursor.moveToFirst()) {
            do {
            	Payment payment = new Payment();
                payment.setTransactionId(cursor.getString(getTransactionIdIndex(cursor)));
                payment.setUserId(cursor.getString(getUserIdIndex(cursor)));
                payment.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
                payment.setAmount(cursor.getString(getAmountIndex(cursor)));
                payment.setPaymentState(cursor.getString(getPaymentStateIndex(cursor)));
                payment.setIsActive(cursor.getInt(getIsActiveIndex(cursor)));
                payment.setTransactionStartTime(cursor.getString(getInitTimeIndex(cursor)));
                payment.setUserInfo(cursor.getString(getUserInfoIndex(cursor)));
                payment.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
                entryList.add(payment);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return entryList;
    }

    /**
     * Marks every listed payment as SYNCING with one UPDATE matched on transId. A null or empty
     * list returns at once, which guarantees that orderList.get(0) below exists.
     */
    public static void setSyncStatusSyncing(ArrayList<Payment> orderList) {
        if (orderList == null || orderList.size() == 0) {
            return;
        }

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {

            // For two payments the statement is update Payment set syncStatus=2 where transId=? or
            // transId=?, with the ids bound in list order. The ids are passed as arguments and
            // never pasted into the SQL text.
            String sql = "update " + TABLE + " set " + ENTRY_SYNC_STATUS_CN + "="
                    + DBHelper.SYNC_STATUS_SYNCING + " where ";
            String whereArgs[] = new String[orderList.size()];

            sql += ENTRY_UID_CN + "=? ";
            whereArgs[0] = orderList.get(0).getTransactionId();
            // Each id after the first adds one or clause, so n payments give n placeholders, one
            // for each slot of whereArgs; all rows that share a transId are updated.
            for (int i = 1; i < orderList.size(); i++) {
                sql += "or " + ENTRY_UID_CN + "=?";
                whereArgs[i] = orderList.get(i).getTransactionId();
            }

            db.execSQL(sql, whereArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works like get but matches on paymentId: when several rows share the paymentId only one is
     * returned, and null is returned when none matches.
     */
    public static Payment getByPaymentId(String paymentId) {
        Payment payment = null;

        String selection = ENTRY_PAYMENTID_CN + "=?" ;
        String[] whereArgs = new String[]{
                paymentId
        };

        DBHelper dbHelper = DBHelper.get();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE, null, selection, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            payment = new Payment();
            payment.setTransactionId(cursor.getString(getTransactionIdIndex(cursor)));
            payment.setUserId(cursor.getString(getUserIdIndex(cursor)));
            payment.setPaymentId(cursor.getString(getPaymentIdIndex(cursor)));
            payment.setAmount(cursor.getString(getAmountIndex(cursor)));
            payment.setPaymentState(cursor.getString(getPaymentStateIndex(cursor)));
            payment.setIsActive(cursor.getInt(getIsActiveIndex(cursor)));
            payment.setTransactionStartTime(cursor.getString(getInitTimeIndex(cursor)));
            payment.setUserInfo(cursor.getString(getUserInfoIndex(cursor)));
            payment.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
        }
        cursor.close();

        return payment;
    }
    //
    // Override methods
    //

    public Payment() {
    }

    /**
     * 0 because the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order must match the Parcel constructor exactly. Parcel reads by position, so
     * swapping two writes would swap the values read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionId);
        dest.writeString(userId);
        dest.writeString(paymentId);
        dest.writeString(amount);
        dest.writeString(paymentState);
        dest.writeInt(isActive);
        dest.writeString(transactionStartTime);
        dest.writeString(userInfo);
        dest.writeInt(syncStatus);
    }

    /**
     * Parcelable needs this static CREATOR so that Android can rebuild single Payments and arrays
     * of them from a Parcel.
     */
    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    public Payment(Parcel in) {
        transactionId = in.readString();
        userId = in.readString();
        paymentId = in.readString();
        amount = in.readString();
        paymentState = in.readString();
        isActive = in.readInt();
        transactionStartTime = in.readString();
        userInfo = in.readString();
        syncStatus = in.readInt();
    }

    //
    // Private Defines
    //

    private static final String TABLE = "Payment";

    /**
     * Some column names differ from the field names: transId holds transactionId, and initTime
     * holds transactionStartTime.
     */
    private static final String ENTRY_UID_CN = "transId";
    private static final String ENTRY_USERID_CN = "userId";
    private static final String ENTRY_PAYMENTID_CN = "paymentId";
    private static final String ENTRY_PAYMENT_AMOUNT_CN = "amount";
    private static final String ENTRY_PAYMENT_STATE_CN = "paymentState";
    private static final String ENTRY_ISACTIVE_CN = "isActive";
    private static final String ENTRY_INITTIME_CN = "initTime";
    private static final String ENTRY_USERINFO_CN = "userInfo";
    private static final String ENTRY_SYNC_STATUS_CN = "syncStatus";


    //
    // Helper Methods
    //

    public final ContentValues getValues() {
        // Includes transId, so update writes the same id back, and leaves out _id so SQLite
        // assigns it on insert.
        ContentValues values = new ContentValues();
        values.put(ENTRY_UID_CN, getTransactionId());
        values.put(ENTRY_USERID_CN, getUserId());
        values.put(ENTRY_PAYMENTID_CN, getPaymentId());
        values.put(ENTRY_PAYMENT_AMOUNT_CN, getAmount());
        values.put(ENTRY_PAYMENT_STATE_CN, getPaymentState());
        values.put(ENTRY_ISACTIVE_CN, getIsActive());
        values.put(ENTRY_INITTIME_CN, getTransactionStartTime());
        values.put(ENTRY_USERINFO_CN, getUserInfo());
        values.put(ENTRY_SYNC_STATUS_CN, getSyncStatus());
        return values;
    }

    /**
     * Run from DBHelper.onCreate inside its transaction. _id aliases the rowid, and no other
     * column is unique.
     */
    public static void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE + "("
                + "_id INTEGER PRIMARY KEY"
                + "," + ENTRY_UID_CN + " TEXT"
                + "," + ENTRY_USERID_CN + " TEXT"
                + "," + ENTRY_PAYMENTID_CN + " TEXT"
                + "," + ENTRY_PAYMENT_AMOUNT_CN + " TEXT"
                + "," + ENTRY_PAYMENT_STATE_CN + " TEXT"
                + "," + ENTRY_ISACTIVE_CN + " INTEGER"
                + "," + ENTRY_INITTIME_CN + " TEXT"
                + "," + ENTRY_USERINFO_CN + " TEXT"
                + "," + ENTRY_SYNC_STATUS_CN + " INTEGER"
                + ")";
        db.execSQL(sql);
    }

    /**
     * Makes no schema change, so an upgraded database keeps the Payment table as onCreate built
     * it.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Each helper looks its column up by name on every call; Cursor.getColumnIndex gives -1 when
     * the cursor has no such column.
     */
    public final static int getTransactionIdIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_UID_CN);
    }

    public final static int getUserIdIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_USERID_CN);
    }

    public final static int getPaymentIdIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_PAYMENTID_CN);
    }

    public final static int getAmountIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_PAYMENT_AMOUNT_CN);
    }

    public final static int getPaymentStateIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_PAYMENT_STATE_CN);
    }

    public final static int getIsActiveIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_ISACTIVE_CN);
    }

    public final static int getInitTimeIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_INITTIME_CN);
    }

    public final static int getUserInfoIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_USERINFO_CN);
    }

    public final static int getSyncStatusIndex(Cursor cursor) {
        return getColumnIndex(cursor, ENTRY_SYNC_STATUS_CN);
    }

    public final static int getColumnIndex(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }

    //
    // Getter & Setter
    //

    public final String getTransactionId() {
        return transactionId;
    }

    public final void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public final String getAmount() {
        return amount;
    }

    public final void setAmount(String amount) {
        this.amount = amount;
    }

    public final String getPaymentState() {
        return paymentState;
    }

    public final void setPaymentState(String paymentState) {
        this.paymentState = paymentState;
    }

    public final int getIsActive() {
        return isActive;
    }

    public final void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public final String getTransactionStartTime() {
        return transactionStartTime;
    }

    public final void setTransactionStartTime(String transactionStartTime) {
        this.transactionStartTime = transactionStartTime;
    }

    public final String getUserInfo() {
        return userInfo;
    }

    public final void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
