/*
 * Shows the result screen after a test and, for a real (non-sample) test, drives the upload of its
 * data before letting the user move on. Unsynced test responses go first through
 * ResultUploadService, whose UPLOAD_RESULT broadcasts reach ProgressReceiver; once they are all
 * synced, updateProgressPercentage starts UploadTask for the recorded audio files, or calls
 * finishUploadFlow directly when there is no audio. Each sign of progress restarts a two-minute
 * timeout on its own thread, and that timeout, a lost connection or a failed task all end in
 * onUploadFailed, which shows a retry link that reruns the same chain. The counters
 * completedCount, uploadedAudioCount and totalPending are shared by these steps to drive the
 * progress bar, and the active flag, cleared in onUploadSuccess, turns off the timeout, the
 * connectivity receiver and the back-button block once the upload is done.
 */
package com.TelbeRa.test;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.database.entity.TestResponse;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TestResultActivity extends CAActivity {
	public static final String TAG = "TestResultActivity";
	/**
	 * Action of the local broadcast that ProgressReceiver is registered for in onResume; each one
	 * received counts as one more uploaded test.
	 */
	public static final String UPLOAD_RESULT = "com.syleNex.uploadtestresult";
	private TextView pendingUploadsLabel, informationText, tryUploadAgainText, testCompletedText;
	private ProgressBar pendingUploadsBar;
	private ArrayList<Integer> scoreList;
	private String audioDirectory;
	private ArrayList<String> audioFileList;
	private HashMap<String, HashMap<String, String>> questionList;
	private Button backToHomeworkButton;
	private LinearLayout sampleTestLayout, realTestLayout;
	private Button nextTestButton, takeCertifiedTestButton;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	private String testId;
	private RelativeLayout progressDetailsLayout;
	/**
	 * Counts consecutive failed attempts at the head audio file in UploadTask; it is reset to 0 at
	 * the start of each run and after each success, and the run gives up once it passes 3.
	 */
	public static int retryCount;
	private ProgressReceiver progressReceiver;
	private ConnectivityReceiver connectivityReceiver;
	/**
	 * Sum of pendingTestCount and pendingAudioCount, used as the progress bar maximum and as the
	 * divisor for every percentage; for example 3 tests and 5 audio files give 8.
	 */
	private int totalPending = 0;
	private int pendingTestCount = 0;
	private int pendingAudioCount = 0;
	private UploadTask uploadTask;
	/**
	 * True until onUploadSuccess runs; while true and the test is real, back is blocked, the
	 * timeout and connectivity loss can report failure, and onResume registers the receivers.
	 */
	private boolean active = true;
	private Handler timeoutHandler;
	private HandlerThread timeoutThread;
	/**
	 * Audio files uploaded so far; it is published as each file finishes and added to
	 * completedCount for the bar position.
	 */
	private int uploadedAudioCount = 0;
	private boolean isSampleTest = true;
	/**
	 * Number of UPLOAD_RESULT broadcasts received, that is, finished test uploads; the retry link
	 * resets it to 0.
	 */
	private int completedCount = 0;
	/**
	 * Read from the launching intent's extras when present; otherwise they stay "0".
	 */
	String startTime = "0", testNumber = "0";

	@Override
	public void onAttachedToWindow() {
		CAAnalyticsUtility.sendScreenName(this);
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		// A real test whose upload has not finished only shows a toast, so the user cannot leave
		// mid-upload; otherwise back returns to MainActivity, clearing the activities above it.
		if(!isSampleTest && active){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.test_app_test_completed_text4, Toast.LENGTH_SHORT);
			Typeface LanguageSpecificFont = Defaults.getSpecialLanguageTypeface(getApplicationContext());
			if(LanguageSpecificFont != null){
				CAUtility.setFontToAllTextView(getApplicationContext(), toast.getView(), LanguageSpecificFont);
			}
			toast.show();
		}else {
			Log.d("QAZXSWE", "1");
			Bundle bundle=new Bundle();
			bundle.putBoolean("isHighlight",false);
			Intent ioIntent=new Intent(TestResultActivity.this , MainActivity.class);
			ioIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ioIntent.putExtras(bundle);
			startActivity(ioIntent);
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_result);

		// Kept so the crash handler below and onDestroy can put the previous default back.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// setup handler for uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException (Thread thread, Throwable e) {
				// Reinstalls the previous handler and hands the crash to it; clearing the field
				// afterwards keeps onDestroy from installing it a second time.
				Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
				defaultExceptionHandler.uncaughtException(thread, e);
				defaultExceptionHandler = null;
			}
		});


		informationText = findViewById(R.id.information);
		testCompletedText =  findViewById(R.id.test_completed_text);
		tryUploadAgainText =  findViewById(R.id.tryUploadTestAgain);
		pendingUploadsBar =  findViewById(R.id.pending_uploads);
		pendingUploadsLabel =  findViewById(R.id.pending_uploads_label2);
		progressDetailsLayout = findViewById(R.id.progress_details);
		sampleTestLayout = findViewById(R.id.sampleTestLayout);
		realTestLayout = findViewById(R.id.realTestLayout);
		nextTestButton = findViewById(R.id.next_testout_button);
		takeCertifiedTestButton = findViewById(R.id.takeCertifiedTest);
		uploadedAudioCount = 0;
		tryUploadAgainText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Dims the retry link to half opacity while pressed; returning false lets the click
		// listener still receive the tap.
		tryUploadAgainText.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
					tryUploadAgainText.setAlpha(0.5f);
				}else{
					tryUploadAgainText.setAlpha(1f);
				}
				return false;
			}
		});
		backToHomeworkButton =  findViewById(R.id.backtoHomework);
		// Falls back to "-1" when no test ID is saved; this value is used for every unsynced-test
		// query.
		testId = Preferences.get(getApplicationContext(), "TEST_ID", "-1");

		setupClickListeners();

		Bundle bundle = getIntent().getExtras();

		// Audio is read from a folder named after the test ID under the app's files directory, or
		// "AudioTest" when no ID is stored.
		audioDirectory = getFilesDir()+"/"+Preferences.get(getApplicationContext(), "TEST_ID", "AudioTest");
		if(bundle!= null){
			if(bundle.containsKey("scoreList")){
				scoreList = bundle.getIntegerArrayList("scoreList");
			}
			if(bundle.containsKey("mTestStartTime")){
				startTime = bundle.getString("mTestStartTime");
			}
			if(bundle.containsKey("testNumber")){
				testNumber = bundle.getString("testNumber");
			}
			if(bundle.containsKey("testNumber")){
				// A non-empty question map is persisted under "testQuestionList"; onUploadSuccess
				// deletes it once everything is uploaded.
				questionList = (HashMap<String, HashMap<String, String>>)bundle.getSerializable("questionList");
				if(questionList != null && questionList.size() > 0){
					CAUtility.saveObject(getApplicationContext(), questionList, "testQuestionList");
				}
			}
			if(bundle.containsKey("audioList")){
				audioFileList = bundle.getStringArrayList("audioList");
				Log.i(TAG, "size = "+audioFileList.size()+" audiofile = "+audioFileList);
				if(audioFileList != null && audioFileList.size() > 0){
					// Persisting the list lets UploadTask save the shrinking remainder after each
					// file; onUploadSuccess deletes it.
					CAUtility.saveObject(getApplicationContext(), audioFileList, "testAudioFiles");
				}
			}
			// isSampleTest starts as true, so without this extra no layout is switched and no
			// upload starts.
			if(bundle.containsKey("isSampleTest")){
				isSampleTest = bundle.getBoolean("isSampleTest");
				if(isSampleTest){
					sampleTestLayout.setVisibility(View.VISIBLE);
					CAAnalyticsUtility.sendEvent("Practice test", "PracticeTestFinished", Preferences.get(getApplicationContext(), "TEST_ID", "NOT_SET"));
					realTestLayout.setVisibility(View.GONE);
					// A practice test uploads nothing, so its recordings are deleted straight
					// away.
					CATestActivity.deleteAudioFiles(audioDirectory);
				}else{
					sampleTestLayout.setVisibility(View.GONE);
					realTestLayout.setVisibility(View.VISIBLE);

					ArrayList<TestResponse> testList = TestResponse.getUnsyncedTests(testId);
					Log.i("TestResultActivity", "Tests remaining to upload= "+testList.size());
					pendingAudioCount = audioFileList != null? audioFileList.size():0;
					// With no unsynced tests and no audio, the flow finishes at once without
					// showing progress.
					if(testList.size() == 0 && pendingAudioCount == 0){
						// all uploads already done
						Log.i("TestResultActivity", "done1");
						finishUploadFlow();
					}else{
						// With 0 the method only sets the label to "0%", since neither of its
						// finishing conditions holds.
						updateProgressPercentage(0);
						pendingTestCount = testList.size();
						totalPending = pendingTestCount + pendingAudioCount;

						pendingUploadsBar.setMax(totalPending);
						setProgressValue(0);

						Log.i(TAG, "uploading started testfile = "+pendingTestCount+ " audiofileSize = "+pendingAudioCount);

						// Tests are uploaded before audio: the service path reaches UploadTask
						// later through ProgressReceiver and updateProgressPercentage, while with
						// no tests pending UploadTask starts directly.
						if(CAUtility.isConnectedToInternet(TestResultActivity.this)){
							Log.i(TAG, "uploading start");
							if(pendingTestCount > 0){
								Log.i(TAG, "uploading start1");
                                startTimeout();
								ResultUploadService.enqueueWork(TestResultActivity.this, new Intent());

								// remaining uploads happen in ProgressReceiver.onReceive
							}
							else{
								startTimeout();
								Log.i(TAG, "uploading start2");
								// Any earlier task is cancelled before a new one starts, since
								// both would work through the same audioFileList.
								if(uploadTask != null){
									uploadTask.cancel(true);
								}
								uploadTask = new UploadTask();
								// From Honeycomb on, plain execute() runs tasks one at a time on a
								// serial executor, so the thread pool is named explicitly.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								else
									uploadTask.execute();
								// remaining uploads happen in onPostExecute
							}
						}else{
							// Offline at start: nothing is sent and the retry link is shown in
							// place of the progress views.
							informationText.setText(getResources().getString(R.string.test_app_test_completed_text2));
							tryUploadAgainText.setVisibility(View.VISIBLE);
							pendingUploadsBar.setVisibility(View.GONE);
							progressDetailsLayout.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// Scores map by position: index 0 is grammar, 1 audio, 2 article; a list [7, 5] shows
		// "Grammar : 7" and "Audio : 5" on two lines.
		if(scoreList != null && scoreList.size() > 0){
			TextView testScore = findViewById(R.id.testScore);
			StringBuffer score = new StringBuffer("Grammar : ");
			score.append(scoreList.get(0));
			if(scoreList.size() > 1){
				score.append("\nAudio : ");
				score.append(scoreList.get(1));
			}
			if(scoreList.size() > 2){
				score.append("\nArticle : ");
				score.append(scoreList.get(2));
			}
			testScore.setText(score);
		}

	}

	/**
	 * Wires the four buttons; the two result buttons and back-to-homework leave the screen, while
	 * the retry link restarts the upload chain in place.
	 */
	private void setupClickListeners() {

		nextTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b=new Bundle();
				b.putBoolean("isHighlight",false);
				Intent ioIntent=new Intent(TestResultActivity.this, MainActivity.class);
				ioIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ioIntent.putExtras(b);
				startActivity(ioIntent);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				finish();
			}
		});
		takeCertifiedTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b=new Bundle();
				b.putBoolean("isHighlight",true);
				Intent intent=new Intent(TestResultActivity.this, StartTestActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(b);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				finish();
			}
		});

		tryUploadAgainText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(CAUtility.isConnectedToInternet(getApplicationContext())){
					informationText.setText(getResources().getString(R.string.test_app_test_completed_text1));
					tryUploadAgainText.setVisibility(View.GONE);
					ArrayList<TestResponse> testList = TestResponse.getUnsyncedTests(testId);
					Log.d("ProgressBArCha", "1: "+TestResponse.get(testId).size());
					// The test count is re-read from the database, while pendingAudioCount keeps
					// its value from onCreate.
					pendingTestCount = testList.size();

					totalPending = pendingTestCount + pendingAudioCount;

					Log.d("ProgressBArCha", "2: "+pendingTestCount+" ; "+pendingAudioCount);
					Log.d("ProgressBArCha", "3: "+totalPending);

					// Progress counting starts again from zero for this attempt, so
					// ProgressReceiver percentages are relative to the new totalPending.
					completedCount = 0;

					if(totalPending == 0){
						// nothing to upload: quit
						finishUploadFlow();
						return;
					}

					pendingUploadsBar.setMax(totalPending);
					setProgressValue(0);
					updateProgressPercentage(0);
					pendingUploadsBar.setVisibility(View.VISIBLE);
					progressDetailsLayout.setVisibility(View.VISIBLE);

					if(pendingTestCount > 0){
						startTimeout();
						ResultUploadService.enqueueWork(TestResultActivity.this, new Intent());

						// remaining uploads happen in ProgressReceiver.onReceive
					}
					else {
						startTimeout();
						Log.i(TAG, "uploading start2");
						if(uploadTask != null){
							uploadTask.cancel(true);
						}
						uploadTask = new UploadTask();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							uploadTask.execute();
						// remaining uploads happen in onPostExecute
					}
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.network_error_1, Toast.LENGTH_SHORT);
					Typeface LanguageSpecificFont = Defaults.getSpecialLanguageTypeface(getApplicationContext());
					if(LanguageSpecificFont != null){
						CAUtility.setFontToAllTextView(getApplicationContext(), toast.getView(), LanguageSpecificFont);
					}
					toast.show();
				}
			}
		});

		backToHomeworkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches clear the whole task with NEW_TASK and CLEAR_TASK, so this screen
				// cannot be returned to; a signup test goes to StartTestActivity, otherwise
				// CAUtility.usedTest is called before MainActivity opens.
				if(Preferences.get(getApplicationContext(), "IS_SIGNUP_TEST_ENABLE", false)){
					Intent ioIntent = new Intent(TestResultActivity.this, StartTestActivity.class);
					ioIntent.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(ioIntent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}else {
					CAUtility.usedTest(getApplicationContext());
					Intent ioIntent = new Intent(TestResultActivity.this, MainActivity.class);
					ioIntent.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(ioIntent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});

	}

	/**
	 * Final step of a successful upload: sets the uploaded flag, deletes the persisted lists and
	 * the audio, stops the timeout and switches the view to the completed state.
	 */
	private void onUploadSuccess() {
		CAAnalyticsUtility.sendEvent("Test upload", "UploadDone", Preferences.get(getApplicationContext(), "TEST_ID", "NOT_SET"));
		// save a flag in Prefs that the test data is uploaded
		Preferences.put(getApplicationContext(), "IS_TEST_DATA_UPLOADED", true);
		try {
			CAUtility.deleteObject(getApplicationContext(), "testAudioFiles");
			CAUtility.deleteObject(getApplicationContext(), "testQuestionList");
		}
		catch(Exception e) {
			// ignore problems
		}

		cancelTimeout();

		String testId = Preferences.get(getApplicationContext(), "TEST_ID", "-1");

		// From here the timeout callback and ConnectivityReceiver do nothing, and back leaves the
		// screen.
		active = false;
		CATestActivity.deleteAudioFiles(audioDirectory);
		progressDetailsLayout.setVisibility(View.GONE);
		backToHomeworkButton.setVisibility(View.VISIBLE);

		tryUploadAgainText.setVisibility(View.GONE);
		pendingUploadsBar.setVisibility(View.GONE);
		testCompletedText.setVisibility(View.VISIBLE);
		informationText.setText(getResources().getString(R.string.test_app_test_completed_text3));
		informationText.setVisibility(View.GONE);
		// Undoes the keep-screen-on flag that onResume set for the upload.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Nulled after unregistering so onStop does not unregister it a second time.
		if(progressReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
			progressReceiver = null;
		}
	}

	/**
	 * Stops the timeout and any audio upload, then shows the retry link in place of the progress
	 * views; active stays true, so a retry remains possible.
	 */
	private void onUploadFailed() {
		cancelTimeout();
		// A failure shown stops the audio upload too, so a retry never runs beside it
		if(uploadTask != null) {
			uploadTask.cancel(true);
		}

		informationText.setText(getResources().getString(R.string.test_app_test_completed_text2));
		tryUploadAgainText.setVisibility(View.VISIBLE);
		pendingUploadsBar.setVisibility(View.GONE);
		progressDetailsLayout.setVisibility(View.GONE);
		CAAnalyticsUtility.sendEvent("Test upload", "UploadFailed", Preferences.get(getApplicationContext(), "TEST_ID", "NOT_SET"));
	}

	/**
	 * Runs on a background thread from finishUploadFlow; does nothing if no EnglishTest is stored
	 * for the saved test ID.
	 */
	private void markTestCompleted() {
		String testId = Preferences.get(getApplicationContext(), "TEST_ID", "-1");
		EnglishTest englishTest = EnglishTest.get(testId);
		if(englishTest == null)
			return;

		String testType = Preferences.get(getApplicationContext(), "TEST_TYPE", "speaking");
		// Speaking tests, the default type, go to "evaluate"; any type not containing "speaking"
		// goes to "completed".
		if(testType.contains("speaking")){
			englishTest.setTestState("evaluate");
		}else{
			englishTest.setTestState("completed");
		}
		// Saved locally first as unsynced, stamped in the yyyy-MM-dd HH:mm:ss pattern; Locale.US
		// keeps the digits ASCII whatever the device locale.
		englishTest.setSyncStatus(0);
		englishTest.setCompletedOn(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		EnglishTest.update(englishTest);


		// The same state is then sent through CAUtility.setTestStatus; only a return of 1 marks
		// the local row as synced, any other result leaves it at 0.
		int status = testType.contains("speaking")? setTestStatus("evaluate"): setTestStatus("completed");

		if(status == 1){
			englishTest.setSyncStatus(1);
		}else{
			englishTest.setSyncStatus(0);
		}
		EnglishTest.update(englishTest);

		CAUtility.sendEmailForTestCompletion(getApplicationContext());
	}

	/**
	 * Returns the status code from CAUtility.setTestStatus unchanged; markTestCompleted treats 1
	 * as success.
	 */
	private int setTestStatus(String state) {
		return CAUtility.setTestStatus(getApplicationContext(), state);
	}

	private void startTimeout() {
        // Each call replaces the previous timeout and its thread with a fresh one. The delay is
        // 120 * 1000 = 120000 ms, which is two minutes. The cast keeps the multiplication in long.
        cancelTimeout();
        // The handler runs on this thread's looper, so the timeout fires off the UI thread and has
        // to post back to it.
        timeoutThread = new HandlerThread("testTimeHandlerThread");
        timeoutThread.start();
        timeoutHandler = new Handler(timeoutThread.getLooper());
        timeoutHandler.postDelayed(timeoutRunnable, (long)120*1000);
	}

	/**
	 * Removes the pending runnable and quits the thread; with neither set it does nothing, so it
	 * can be called from any path.
	 */
	private void cancelTimeout() {
		if(timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
        }
		if(timeoutThread != null) {
			timeoutThread.quit();
			timeoutThread = null;
		}
	}

	/**
	 * Fires two minutes after the last startTimeout, that is, after two minutes without progress,
	 * and turns that into a failure.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// onUploadFailed touches views, so it is posted to the UI thread, where active is
				// checked just before it runs.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// if the upload has already finished, do nothing
						if(!active) {
							return;
						}
						onUploadFailed();
					}
				});
			}
			catch(Throwable t) {
				// If posting throws, it is attempted once more, but only while online and the
				// upload is still active.
				if(CAUtility.isConnectedToInternet(getApplicationContext())) {
					// if the upload has already finished, do nothing
					if(!active) {
						return;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onUploadFailed();
						}
					});
				}
			}
		}
	};

	/**
	 * Counts each UPLOAD_RESULT broadcast as one more synced test and turns the count into a
	 * percentage.
	 */
	private class ProgressReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			// Each broadcast restarts the two-minute window.
			cancelTimeout();
			startTimeout();

			// use the count of successfully uploaded Tests to update progress
			completedCount++;
			Log.i("TestResultActivity", "progressValue = "+(completedCount)+" totalPendingSize = "+totalPending);
			setProgressValue(completedCount);

			int percent = 0;

			// if there are no more items to upload from Tests, report full progress
			if (pendingTestCount == 0 || completedCount > pendingTestCount) {
				percent = 100;
			}
			else {
				percent = completedCount * 100 / totalPending;
			}

			updateProgressPercentage(percent);
		}
	}

	private void setProgressValue(int value) {
		pendingUploadsBar.setProgress(value);
	}

	/**
	 * Shows the percentage and, once the test phase is over, decides the next step; percent 0 only
	 * sets the label.
	 */
	private void updateProgressPercentage(int percent) {
		ArrayList<TestResponse> testList = TestResponse.getUnsyncedTests(testId);

		Log.i(TAG, "updateProgressPercentage value = "+percent+" pending testssize = "+testList.size());
		// The test phase counts as over at 100, or at any nonzero percent once the database holds
		// no unsynced tests; continuing the example, 37 with an empty list moves on.
		if(percent == 100 || (testList.size() == 0 && percent != 0)){
			if(testList.size() == 0){
				if(pendingAudioCount == 0){
					pendingUploadsLabel.setText(""+100+"%");
				}else{
					pendingUploadsLabel.setText(""+percent+"%");
				}
			}else{
				// Reaching 100 while the database still lists unsynced tests is treated as a
				// failure.
				onUploadFailed();
				return;
			}
			if(pendingAudioCount == 0){
				// done with uploads
				finishUploadFlow();
			}
			else{
				// there are audio files to upload
				Log.i(TAG, "updateProgressPercentage audioupdate start = "+pendingAudioCount);
				// Audio is pending, so UploadTask takes over; with 5 files the label reads 37%
				// until the first file is published.
				if(uploadTask != null){
					uploadTask.cancel(true);
				}
				uploadTask = new UploadTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					uploadTask.execute();
				// remaining uploads happen in onPostExecute
			}
		}else{
			pendingUploadsLabel.setText(""+percent+"%");
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@TargetApi(15)
		@Override
		public void onReceive(Context context, Intent intent) {
			// Losing the connection during an upload shows the retry state at once, without
			// waiting for the timeout. Once everything is uploaded it changes nothing.
			if(active && !CAUtility.isConnectedToInternet(TestResultActivity.this)) {
				onUploadFailed();
			}
		}
	}

	/**
	 * Uploads the audio files one at a time from the head of audioFileList, removing each on
	 * success; returns false on cancellation, lost connection or too many consecutive failures.
	 */
	private class UploadTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			if(isCancelled()) {
				return false;
			}

			Log.i(TAG, "CheckForResultUpload audioFileName= "+audioFileList);

			// No list at all means no audio to upload, which counts as success.
			if(audioFileList == null){
				return true;
			}

			retryCount = 0;

			while(audioFileList.size() > 0){

				// retryCount reaches 4 only after four failed attempts in a row on the same file,
				// which ends the run.
				if(retryCount > 3){
					return false;
				}

				if(!CAUtility.isConnectedToInternet(getApplicationContext())) {
					return false;
				}

				if(isCancelled()) {
					return false;
				}
				boolean isUploaded;
				// File names follow audio_<id>.wav in audioDirectory; an entry "12" maps to
				// audio_12.wav.
				String filePath = audioDirectory+"/audio_"+audioFileList.get(0)+".wav";
				File mediaFile = new File(filePath);
				Log.d("ResultQID", audioFileList.get(0));
				HashMap<String, String> eachQuestion = questionList.get(audioFileList.get(0));
				Log.i(TAG, filePath+" : "+new File(filePath).exists());
				// A missing file is treated as uploaded, so it is dropped from the list instead of
				// blocking the run.
				if(mediaFile.exists()){
					isUploaded = CAServerInterface.uploadMediaFile(filePath, true);
				}else{
					isUploaded = true;
				}

				Log.i(TAG, "result = "+isUploaded+" mfilename = "+filePath+" audioFileName = "+audioFileList);

				if(isUploaded){

					retryCount = 0;

					// Successfully uploaded.
					if(audioFileList != null && audioFileList.size() == 0){
						return true;
					}

					// Removing the head and saving the remainder means a later run starts from the
					// first file not yet uploaded.
					audioFileList.remove(0);

					CAUtility.saveObject(getApplicationContext(), audioFileList, "testAudioFiles");

					// The pre-increment publishes the new total, 1 for the first file.
					publishProgress(++uploadedAudioCount);
				}else{
					retryCount ++;
				}
			}

			return true;

		}

		/**
		 * Runs only for a task that was not cancelled, since AsyncTask calls onCancelled instead;
		 * cancelling from onUploadFailed therefore does not report a second time.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {

			// update progress before finishing the upload flow
			if(result) {
				pendingUploadsLabel.setText(""+100+"%");
				setProgressValue(totalPending);
				finishUploadFlow();
			}
			else {
				onUploadFailed();
			}

		}

		@Override
		protected void onProgressUpdate(final Integer... count) {
			// Each uploaded file restarts the timeout, as each uploaded test does
			startTimeout();
			// Progress adds uploaded tests and files: 3 tests plus 2 files out of 8 gives 5*100/8
			// = 62 percent.
			int progress = (count[0] + completedCount);
			int percent = progress*100/totalPending;

			// Above 100 the value is capped and the bar filled; otherwise the bar position uses
			// the live counters.
			if (percent > 100){
				setProgressValue(totalPending);
				percent = 100;
			}else {
				setProgressValue(completedCount+uploadedAudioCount);
			}

			pendingUploadsLabel.setText(""+percent+"%");
		}
	}

	/**
	 * Ends the upload flow: starts the photo upload if needed, switches to the completed state,
	 * and for a real test marks the test done off the UI thread.
	 */
	private void finishUploadFlow() {
		// first upload the image if not uploaded yet
		boolean isImageUploaded = Preferences.get(getApplicationContext(), "IS_PHOTO_ID_UPLOADED", false);
		// The photo goes on its own thread and nothing waits for it.
		if(!isImageUploaded){
			new Thread(new Runnable() {
				@Override
				public void run() {
					String photoPath = Preferences.get(getApplicationContext(), "USER_PHOTO_PATH", "");
					// The stored path must pass CAUtility.isValidString and exist on disk before
					// an upload is attempted.
					if (CAUtility.isValidString(photoPath) && new File(photoPath).exists()) {
						// image upload failures are not reported anywhere
						// ignore if image upload fails
						uploadMediaFile(photoPath);
					}
				}
			}).start();
		}

		// mark everything else done
		onUploadSuccess();
		// markTestCompleted reads and writes the database and calls CAUtility, so it runs on a new
		// thread after the screen already shows completion.
		if(!isSampleTest){
			new Thread(new Runnable() {
				@Override
				public void run() {
					markTestCompleted();
				}
			}).start();
		}
	}

	/**
	 * Uploads one file through CAServerInterface and logs the outcome; the caller ignores the
	 * returned result.
	 */
	private boolean uploadMediaFile(String absolutePath) {
		boolean result = CAServerInterface.uploadMediaFile(absolutePath, true);
		Log.i("ImageUpload", "absolutePath = "+absolutePath+" result = "+result);
		return result;
	}

	public void onResume() {
		super.onResume();

		// Only a real test with an upload still running keeps the screen on and listens for
		// connectivity changes and progress broadcasts.
		if(!isSampleTest && active) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// A receiver still registered (paused, not stopped) is not registered again
			if(connectivityReceiver == null) {
				connectivityReceiver = new ConnectivityReceiver();
				// Connectivity changes arrive as system broadcasts, while progress comes through
				// LocalBroadcastManager, so the two receivers are registered differently.
				IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(connectivityReceiver, connectivityFilter);
			}

			if(progressReceiver == null) {
				progressReceiver = new ProgressReceiver();
				IntentFilter progressFilter = new IntentFilter(UPLOAD_RESULT);
				LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, progressFilter);
			}
		}
	}

	public void onStop() {
		super.onStop();

		// Both receivers are dropped when the screen stops; progress broadcasts sent meanwhile are
		// not counted, while the timeout keeps running.
		if(!isSampleTest) {
			if (connectivityReceiver != null) {
				unregisterReceiver(connectivityReceiver);
				connectivityReceiver = null;
			}

			if (progressReceiver != null) {
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
				progressReceiver = null;
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timeout keeps its runnable from firing after the activity is gone, and
		// the previous exception handler is restored unless the crash handler already did so.
		cancelTimeout();
		if(defaultExceptionHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		}
	}
}
