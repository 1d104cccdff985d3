/*
 * Holds one answer given within a test, as an Android Parcelable record that also maps onto the
 * SQLite table Testtable, reached through the DBHelper singleton. getValues turns an instance into
 * ContentValues for every insert and update, and the static readers rebuild instances row by row
 * from a Cursor, looking each column up by name. A syncStatus column lets callers pick the rows
 * that are not yet synced or are syncing, and mark them as syncing. writeToParcel and the Parcel
 * constructor must keep the same field order, or parcelled objects come back with shuffled fields.
 */
package com.TelbeRa.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.TelbeRa.database.DBHelper;

import java.util.ArrayList;

public class TestResponse implements Parcelable {

	/**
	 * Every query and write here uses this constant except setSyncStatusSyncing, which spells
	 * "Testtable" literally in its SQL, so a rename must change both.
	 */
	protected static final String TABLENAME = "Testtable";

	public static final String TESTID = "testId";
	public static final String GROUPID = "groupId";
	public static final String SETID = "setId";
	/**
	 * The where clauses in delete, get and update spell "qustionId" literally instead of using
	 * this constant, so the column name and those strings must change together.
	 */
	public static final String QUSTIONID = "qustionId";
	public static final String USERRESPONSE = "userResponse";
	public static final String ISCORRECT = "isCorrect";
	public static final String QUESTIONNUMBER = "questionNumber";
	public static final String SCORE = "score";
	public static final String QUESTION = "question";
	public static final String EXAMTYPE = "examType";
	public static final String LANGUAGE = "language";
	/**
	 * The column is named extrasValues, not extras; onUpgrade adds it to tables created at schema
	 * version 1.
	 */
	public static final String EXTRAS = "extrasValues";

	public String examType;
	/**
	 * groupId, setId and userResponse start as the "not_set" marker, while the other strings start
	 * as null; reading a row overwrites all of them, with null if the column holds NULL.
	 */
	public String groupId = NOT_SET;
	public int isCorrect;
	public String language;
	public String question;
	public String questionId;
	public int questionNumber;
	public int score;
	public String setId = NOT_SET;
	/**
	 * This field has no column-name constant; the literal "syncStatus" is repeated in onCreate,
	 * getSyncStatusIndex, getValues and both sync queries.
	 */
	public int syncStatus;
	public String testId;
	public String userResponse = NOT_SET;

	public String extrasValues;

	private static final String NOT_SET = "not_set";

	public TestResponse() {
	}

	/**
	 * insertOrThrow throws instead of returning -1 on failure. The table has no unique key on
	 * testId and qustionId, so adding the same answer twice stores two rows; update is the method
	 * that checks for an existing row first.
	 */
	public static void add(TestResponse testResponse) {
		SQLiteDatabase db = DBHelper.get().getWritableDatabase();
		db.insertOrThrow(TABLENAME, null, testResponse.getValues());
	}

	/**
	 * Rows are matched on the question id alone, so the same question is removed from every test
	 * that holds it; returns the number of rows deleted.
	 */
	public static int delete(TestResponse testResponse) {
		SQLiteDatabase db = DBHelper.get().getWritableDatabase();
		return db.delete(TABLENAME, "qustionId=?", new String[]{testResponse.getQuestionId()});
	}

	/**
	 * Passing a null where clause deletes all rows, and the result is their count.
	 */
	public static int deleteAll() {
		SQLiteDatabase db = DBHelper.get().getWritableDatabase();
		return db.delete(TABLENAME, null, null);
	}

	/**
	 * Returns the first row for this test and question, or null when none exists; if duplicates
	 * were added, the others are ignored.
	 */
	public static TestResponse get(String testId, String questionId) {
		Cursor cursor = DBHelper.get().getReadableDatabase().query(TABLENAME, null, "testId=? and qustionId=?", new String[]{testId, questionId}, null, null, null);
		TestResponse response = null;
		if (cursor.moveToFirst()) {
			response = new TestResponse();
			response.setTestId(cursor.getString(getTestIdIndex(cursor)));
			response.setGroupId(cursor.getString(getGroupIdIndex(cursor)));
			response.setSetId(cursor.getString(getSetIdIndex(cursor)));
			response.setQuestionId(cursor.getString(getQuestionIdIndex(cursor)));
			response.setUserResponse(cursor.getString(getUserResponseIndex(cursor)));
			response.setIsCorrect(cursor.getInt(getIsCorrectIndex(cursor)));
			response.setQuestionNumber(cursor.getInt(getQuestionNumberIndex(cursor)));
			response.setScore(cursor.getInt(getScoreIndex(cursor)));
			response.setQuestion(cursor.getString(getQuestionIndex(cursor)));
			response.setExamType(cursor.getString(getExamTypeIndex(cursor)));
			response.setLanguage(cursor.getString(getLanguageIndex(cursor)));
			response.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
			// Reads the column by name directly; a table without extrasValues gives index -1 here.
			response.extrasValues = cursor.getString(cursor.getColumnIndex(EXTRAS));
		}
		// The cursor is closed on both paths, after the fields have been copied out.
		cursor.close();
		return response;
	}

	/**
	 * Gives every stored answer for one test, in the order the query returns them, and an empty
	 * list rather than null when there are none.
	 */
	public static ArrayList<TestResponse> get(String testId) {
		ArrayList<TestResponse> list = new ArrayList<>();
		Cursor cursor = DBHelper.get().getReadableDatabase().query(TABLENAME, null, "testId=?", new String[]{testId}, null, null, null);
		// moveToFirst guards the do-while loop, so an empty cursor never reads a row.
		if (cursor.moveToFirst()) {
			do {
				TestResponse response = new TestResponse();
				response.setTestId(cursor.getString(getTestIdIndex(cursor)));
				response.setGroupId(cursor.getString(getGroupIdIndex(cursor)));
				response.setSetId(cursor.getString(getSetIdIndex(cursor)));
				response.setQuestionId(cursor.getString(getQuestionIdIndex(cursor)));
				response.setUserResponse(cursor.getString(getUserResponseIndex(cursor)));
				response.setIsCorrect(cursor.getInt(getIsCorrectIndex(cursor)));
				response.setQuestionNumber(cursor.getInt(getQuestionNumberIndex(cursor)));
				response.setScore(cursor.getInt(getScoreIndex(cursor)));
				response.setQuestion(cursor.getString(getQuestionIndex(cursor)));
				response.setExamType(cursor.getString(getExamTypeIndex(cursor)));
				response.setLanguage(cursor.getString(getLanguageIndex(cursor)));
				response.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
				response.extrasValues = cursor.getString(cursor.getColumnIndex(EXTRAS));
				list.add(response);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * Same row-to-object copy as get(testId), over the whole table with no filter.
	 */
	public static ArrayList<TestResponse> getAll() {
		ArrayList<TestResponse> testResponsesList = new ArrayList<TestResponse>();
		Cursor cursor = DBHelper.get().getReadableDatabase().query(TABLENAME, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				TestResponse response = new TestResponse();
				response.setTestId(cursor.getString(getTestIdIndex(cursor)));
				response.setGroupId(cursor.getString(getGroupIdIndex(cursor)));
				response.setSetId(cursor.getString(getSetIdIndex(cursor)));
				response.setQuestionId(cursor.getString(getQuestionIdIndex(cursor)));
				response.setUserResponse(cursor.getString(getUserResponseIndex(cursor)));
				response.setIsCorrect(cursor.getInt(getIsCorrectIndex(cursor)));
				response.setQuestionNumber(cursor.getInt(getQuestionNumberIndex(cursor)));
				response.setScore(cursor.getInt(getScoreIndex(cursor)));
				response.setQuestion(cursor.getString(getQuestionIndex(cursor)));
				response.setExamType(cursor.getString(getExamTypeIndex(cursor)));
				response.setLanguage(cursor.getString(getLanguageIndex(cursor)));
				response.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
				response.extrasValues = cursor.getString(cursor.getColumnIndex(EXTRAS));
				testResponsesList.add(response);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return testResponsesList;
	}

	/**
	 * Cursor.getColumnIndex returns -1 for a name the cursor lacks; every index helper below
	 * passes through here once per row read.
	 */
	public static final int getColumnIndex(Cursor cursor, String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	public static final int getExamTypeIndex(Cursor cursor) {
		return getColumnIndex(cursor, EXAMTYPE);
	}

	public static final int getGroupIdIndex(Cursor cursor) {
		return getColumnIndex(cursor, GROUPID);
	}

	public static final int getIsCorrectIndex(Cursor cursor) {
		return getColumnIndex(cursor, ISCORRECT);
	}

	public static final int getLanguageIndex(Cursor cursor) {
		return getColumnIndex(cursor, LANGUAGE);
	}

	public static final int getQuestionIdIndex(Cursor cursor) {
		return getColumnIndex(cursor, QUSTIONID);
	}

	public static final int getQuestionIndex(Cursor cursor) {
		return getColumnIndex(cursor, QUESTION);
	}

	public static final int getQuestionNumberIndex(Cursor cursor) {
		return getColumnIndex(cursor, QUESTIONNUMBER);
	}

	public static final int getScoreIndex(Cursor cursor) {
		return getColumnIndex(cursor, SCORE);
	}

	public static final int getSetIdIndex(Cursor cursor) {
		return getColumnIndex(cursor, SETID);
	}

	public static final int getSyncStatusIndex(Cursor cursor) {
		return getColumnIndex(cursor, "syncStatus");
	}

	public static final int getTestIdIndex(Cursor cursor) {
		return getColumnIndex(cursor, TESTID);
	}

	/**
	 * Matches rows of one test whose syncStatus equals either DBHelper.SYNC_STATUS_NOT_SYNCED or
	 * DBHelper.SYNC_STATUS_SYNCING; the parentheses make the or bind before the and testId check.
	 */
	public static ArrayList<TestResponse> getUnsyncedAndSyncingTests(String testId) {
		ArrayList<TestResponse> list = new ArrayList<>();
		Cursor cursor = DBHelper.get().getReadableDatabase().query(TABLENAME, null, "(syncStatus=? or syncStatus=?) and testId=?", new String[]{String.valueOf(DBHelper.SYNC_STATUS_NOT_SYNCED), String.valueOf(DBHelper.SYNC_STATUS_SYNCING), testId}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				TestResponse response = new TestResponse();
				response.setTestId(cursor.getString(getTestIdIndex(cursor)));
				response.setGroupId(cursor.getString(getGroupIdIndex(cursor)));
				response.setSetId(cursor.getString(getSetIdIndex(cursor)));
				response.setQuestionId(cursor.getString(getQuestionIdIndex(cursor)));
				response.setUserResponse(cursor.getString(getUserResponseIndex(cursor)));
				response.setIsCorrect(cursor.getInt(getIsCorrectIndex(cursor)));
				response.setQuestionNumber(cursor.getInt(getQuestionNumberIndex(cursor)));
				response.setScore(cursor.getInt(getScoreIndex(cursor)));
				response.setQuestion(cursor.getString(getQuestionIndex(cursor)));
				response.setExamType(cursor.getString(getExamTypeIndex(cursor)));
				response.setLanguage(cursor.getString(getLanguageIndex(cursor)));
				response.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
				response.extrasValues = cursor.getString(cursor.getColumnIndex(EXTRAS));
				list.add(response);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * Narrower than getUnsyncedAndSyncingTests: only rows of this test still at
	 * DBHelper.SYNC_STATUS_NOT_SYNCED.
	 */
	public static ArrayList<TestResponse> getUnsyncedTests(String testId) {
		ArrayList<TestResponse> list = new ArrayList<>();
		Cursor cursor = DBHelper.get().getReadableDatabase().query(TABLENAME, null, "syncStatus=? and testId=?", new String[]{String.valueOf(DBHelper.SYNC_STATUS_NOT_SYNCED), testId}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				TestResponse response = new TestResponse();
				response.setTestId(cursor.getString(getTestIdIndex(cursor)));
				response.setGroupId(cursor.getString(getGroupIdIndex(cursor)));
				response.setSetId(cursor.getString(getSetIdIndex(cursor)));
				response.setQuestionId(cursor.getString(getQuestionIdIndex(cursor)));
				response.setUserResponse(cursor.getString(getUserResponseIndex(cursor)));
				response.setIsCorrect(cursor.getInt(getIsCorrectIndex(cursor)));
				response.setQuestionNumber(cursor.getInt(getQuestionNumberIndex(cursor)));
				response.setScore(cursor.getInt(getScoreIndex(cursor)));
				response.setQuestion(cursor.getString(getQuestionIndex(cursor)));
				response.setExamType(cursor.getString(getExamTypeIndex(cursor)));
				response.setLanguage(cursor.getString(getLanguageIndex(cursor)));
				response.setSyncStatus(cursor.getInt(getSyncStatusIndex(cursor)));
				response.extrasValues = cursor.getString(cursor.getColumnIndex(EXTRAS));
				list.add(response);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public static final int getUserResponseIndex(Cursor cursor) {
		return getColumnIndex(cursor, USERRESPONSE);
	}

	/**
	 * _id INTEGER PRIMARY KEY lets SQLite assign the row id, since getValues never puts _id. No
	 * other column is unique, which is why update looks a row up before writing.
	 */
	public static void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("CREATE TABLE " + TABLENAME + "(_id INTEGER PRIMARY KEY," + TESTID + " TEXT," + GROUPID + " TEXT," + SETID + " TEXT," + QUSTIONID + " TEXT," + USERRESPONSE + " TEXT,"
				+ ISCORRECT + " INTEGER," + QUESTIONNUMBER + " INTEGER," + SCORE + " INTEGER," + QUESTION + " TEXT," + EXAMTYPE + " TEXT," + LANGUAGE + " TEXT," + EXTRAS + " TEXT," + "syncStatus" + " INTEGER)");
	}

	/**
	 * Only an upgrade from version 1 does anything; targetVersion is not read.
	 */
	public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int currentVersion, int targetVersion) {
		if (currentVersion == 1) {
			try {
				// The new column defaults to an empty string for rows that already exist. If the
				// column is already there SQLite rejects the ALTER, and the caught throwable lets
				// the upgrade carry on.
				sqLiteDatabase.execSQL("ALTER TABLE " + TABLENAME + " ADD COLUMN " + EXTRAS + " TEXT DEFAULT ''");
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * Marks every stored response as syncing when the given list is not empty.
	 */
	public static void setSyncStatusSyncing(ArrayList<TestResponse> testResponses) {
		// A null or empty list returns before a transaction is opened.
		if (testResponses == null || testResponses.size() == 0) {
			return;
		}
		SQLiteDatabase db = DBHelper.get().getReadableDatabase();
		db.beginTransaction();
		try {
			// The statement has no where clause and ignores the list's contents, so the literal 2
			// is written to every row in the table, for all tests.
			db.execSQL("update Testtable set syncStatus=2");
			db.setTransactionSuccessful();
		} catch (Throwable e) {
		}
		// endTransaction commits only when setTransactionSuccessful ran; if execSQL throws, the
		// catch skips that call and the change is rolled back.
		db.endTransaction();
	}

	/**
	 * Works as an upsert keyed on testId and qustionId: an existing matching row gets every column
	 * from getValues, otherwise a new row is inserted. Running the lookup and the write in one
	 * transaction keeps them together.
	 */
	public static void update(TestResponse response) {
		SQLiteDatabase db = DBHelper.get().getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.query(TABLENAME, null, "testId=? and qustionId=?", new String[]{response.getTestId(), response.getQuestionId()}, null, null, null);
			if (cursor.moveToFirst()) {
				// The cursor is closed before writing so it is not left open in either branch.
				cursor.close();
				db.update(TABLENAME, response.getValues(), "testId=? and qustionId=?", new String[]{response.getTestId(), response.getQuestionId()});
			} else {
				cursor.close();
				// CONFLICT_IGNORE skips the row rather than throwing if the insert hits a
				// constraint; with only _id as key, a new row is normally added.
				db.insertWithOnConflict(TABLENAME, null, response.getValues(), SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
		}
		// As in setSyncStatusSyncing, an exception skips setTransactionSuccessful, so
		// endTransaction rolls back both the lookup and any write.
		db.endTransaction();
	}

	public final String getExamType() {
		return this.examType;
	}

	public final String getGroupId() {
		return this.groupId;
	}

	public final int getIsCorrect() {
		return this.isCorrect;
	}

	public final String getLanguage() {
		return this.language;
	}

	public final String getQuestion() {
		return this.question;
	}

	public final String getQuestionId() {
		return this.questionId;
	}

	public final int getQuestionNumber() {
		return this.questionNumber;
	}

	public final int getScore() {
		return this.score;
	}

	public final String getSetId() {
		return this.setId;
	}

	public int getSyncStatus() {
		return this.syncStatus;
	}

	public final String getTestId() {
		return this.testId;
	}

	public final String getUserResponse() {
		return this.userResponse;
	}

	/**
	 * Maps every field to its column except _id, so an insert gets a fresh id and an update keeps
	 * the old one. Null strings are stored as NULL, and the "not_set" defaults are stored as that
	 * text.
	 */
	public final ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(TESTID, this.testId);
		values.put(GROUPID, this.groupId);
		values.put(SETID, this.setId);
		values.put(QUSTIONID, this.questionId);
		values.put(USERRESPONSE, this.userResponse);
		values.put(ISCORRECT, this.isCorrect);
		values.put(QUESTIONNUMBER, this.questionNumber);
		values.put(SCORE, this.score);
		values.put(QUESTION, this.question);
		values.put(EXAMTYPE, this.examType);
		values.put(LANGUAGE, this.language);
		// Goes through getSyncStatus rather than the field, and names the column with the literal
		// that the queries use.
		values.put("syncStatus", this.getSyncStatus());
		values.put(EXTRAS, extrasValues);
		return values;
	}

	public final void setExamType(String examType) {
		this.examType = examType;
	}

	public final void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public final void setIsCorrect(int isCorrect) {
		this.isCorrect = isCorrect;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	public final void setQuestion(String question) {
		this.question = question;
	}

	public final void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public final void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public final void setSetId(String setId) {
		this.setId = setId;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public final void setTestId(String testId) {
		this.testId = testId;
	}

	public final void setUserResponse(String userResponse) {
		this.userResponse = userResponse;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(testId);
		dest.writeString(groupId);
		dest.writeString(setId);
		dest.writeString(questionId);
		dest.writeString(userResponse);
		dest.writeInt(isCorrect);
		dest.writeInt(questionNumber);
		dest.writeInt(score);
		dest.writeString(question);
		dest.writeString(examType);
		dest.writeString(language);
		dest.writeInt(syncStatus);
		dest.writeString(extrasValues);
	}

	/**
	 * Reads strings and ints in exactly writeToParcel's order; the "not_set" defaults are replaced
	 * by whatever was written, including null.
	 */
	public TestResponse(Parcel in) {
		testId = in.readString();
		groupId = in.readString();
		setId = in.readString();
		questionId = in.readString();
		userResponse = in.readString();
		isCorrect = in.readInt();
		questionNumber = in.readInt();
		score = in.readInt();
		question = in.readString();
		examType = in.readString();
		language = in.readString();
		syncStatus = in.readInt();
		extrasValues = in.readString();
	}

	/**
	 * Android uses this CREATOR to rebuild instances, and arrays of them, from a Parcel.
	 */
	public static final Creator<TestResponse> CREATOR = new Creator<TestResponse>() {
		public TestResponse createFromParcel(Parcel in) {
			return new TestResponse(in);
		}

		public TestResponse[] newArray(int size) {
			return new TestResponse[size];
		}
	};

}
