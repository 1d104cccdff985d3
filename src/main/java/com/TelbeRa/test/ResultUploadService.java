/*
 * Uploads saved test answers and recorded audio to the server in a background job, and records
 * each item's sync state in the local database. Callers queue work through enqueueWork, and
 * onHandleWork reads the "isAllData" and "testId" extras to pick a path. With isAllData set, it
 * sends each unsynced response, then uploads the audio files whose names are stored under
 * "testAudioFiles". Only if both steps succeed does it mark the test completed, set the uploaded
 * flag and send the completion email. Otherwise it syncs the unsynced responses for the stored
 * TEST_ID, broadcasting after each success, and then pushes the state of each unsynced
 * EnglishTest.
 */
package com.TelbeRa.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.CAJobIntentService;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.database.entity.TestResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultUploadService extends CAJobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Every request for this service uses job id 1000, so all of its work shares one job
        // queue.
        JobIntentService.enqueueWork(context, ResultUploadService.class, 1000, work);
    }

    /**
     * Posts one answer through the "saveUserResponse" action and returns true only when the reply
     * is JSON whose "success" value reads "true". An empty user response returns true without any
     * call, so callers mark it synced. An IOException or JSONException, including a reply that is
     * not JSON, gives false.
     */
    public final boolean syncTestResponse(TestResponse test) {        
        try {
            if (TextUtils.isEmpty(test.getUserResponse())) {
                return true;
            }

            ArrayList<CAServerParameter> parameters = new ArrayList<>();
            // Numbers and booleans go out as their String.valueOf text, so a correct answer sends
            // isCorrect as "true" and a score of 5 as "5".
            parameters.add(new CAServerParameter("test", "true"));
            parameters.add(new CAServerParameter("testId", test.getTestId()));
            parameters.add(new CAServerParameter("groupId", test.getGroupId()));
            parameters.add(new CAServerParameter("setId", test.getSetId()));
            parameters.add(new CAServerParameter("questionId", test.getQuestionId()));
            parameters.add(new CAServerParameter("questionNumber", String.valueOf(test.getQuestionNumber())));
            parameters.add(new CAServerParameter("userResponse", test.getUserResponse()));
            parameters.add(new CAServerParameter("question", test.getQuestion()));
            parameters.add(new CAServerParameter("isCorrect", String.valueOf(test.getIsCorrect())));
            parameters.add(new CAServerParameter("examType", test.getExamType()));
            parameters.add(new CAServerParameter("score", String.valueOf(test.getScore())));

            // extrasValues is parsed as a JSON object. Any of "starting", "ending" or "keywords"
            // that is missing or not an array is sent as "[]", and a missing "expectedWords" is
            // sent as the empty string that optString returns.
            if(CAUtility.isValidString(test.extrasValues)) {
                try {
                    JSONObject extrasValues = new JSONObject(test.extrasValues);
                    JSONArray startingArray = extrasValues.optJSONArray("starting");
                    JSONArray endingArray = extrasValues.optJSONArray("ending");
                    JSONArray keywordsArray = extrasValues.optJSONArray("keywords");
                    String expectedWords = extrasValues.optString("expectedWords");
                    parameters.add(new CAServerParameter("expectedWords", expectedWords));
                    String starting = null;
                    String ending = null;
                    String keywords = null;
                    if (startingArray != null) starting = startingArray.toString();
                    if(endingArray != null) ending = endingArray.toString();
                    if(keywordsArray != null) keywords = keywordsArray.toString();
                    parameters.add(new CAServerParameter("starting", starting != null ? starting:"[]"));
                    parameters.add(new CAServerParameter("ending", ending != null ? ending:"[]"));
                    parameters.add(new CAServerParameter("keywords", keywords != null ? keywords:"[]"));
                } catch(Exception e){
                    // Malformed extras are skipped; the response is still uploaded.
                }
            }


            Log.i("TestTest", "test.getUserResponse() = "+test.getUserResponse());
            // Blocks until the server replies, which is acceptable because onHandleWork runs off
            // the main thread.
            String responseData = CAServerInterface.callPHPActionSync(getApplicationContext(), "saveUserResponse", parameters);
            Log.i("TestUpload", "response = "+responseData);
            JSONObject result = new JSONObject(responseData);
            if (result.has("success")) {
                if ("true".equals(result.getString("success"))) {
                    return true;
                } else return false;
            } else return false;
        } catch (IOException e) {
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Sends the test's stored state string to CAUtility.setTestStatus and passes its int result
     * back. onHandleWork treats 1 as success and any other value as failure.
     */
    public final int updateTestStatus(EnglishTest test) {
        String testCompletionStatus = test.getTestState();
        return CAUtility.setTestStatus(getApplicationContext(), testCompletionStatus);
    }
    @Override
    public void onHandleWork(@NonNull Intent work) {
        String testId = null;
        boolean isAllData = false;
        // The extras are null-checked, so an intent without extras takes the non-isAllData path
        // with no testId.
        Bundle extras = work != null ? work.getExtras() : null;
        if(extras != null) {
            if(extras.containsKey("isAllData")) isAllData = extras.getBoolean("isAllData", false);
            if(extras.containsKey("testId")) testId = extras.getString("testId");
        }

        if (isAllData) {
            boolean allQuestionsSync = true;
            ArrayList<TestResponse> tests = null;
            // A testId that is null, empty or the text "null" in any letter case counts as absent,
            // and then responses for every test are loaded.
            if(testId != null && !"".equals(testId) && !"null".equalsIgnoreCase(testId) && !testId.isEmpty()) {
                tests = TestResponse.get(testId);
            } else {
                tests = TestResponse.getAll();
            }

            // Loop through all the TestResponse entity objects for test data.
            // Then call a API "saveUserResponse" to sync 1 question at a time.
            for (int i = 0; i < tests.size(); i++) {
                TestResponse test = tests.get(i);
                // Only sync the data if the data is not already synced.
                if (test.getSyncStatus() != 1) {
                    // On this path a failed response keeps its previous status, so a later run
                    // will retry it.
                    boolean status = syncTestResponse(test);
                    if(status) {
                        test.setSyncStatus(1);
                        TestResponse.update(test);
                        Log.i("TestResponse", "testId : "+test.getTestId()+", QuestionId : "+ test.getQuestionId()+" Synced");
                    } else {
                        Log.i("TestResponse", "testId : "+test.getTestId()+", QuestionId : "+ test.getQuestionId()+" not Synced");
                        allQuestionsSync = false;
                    }
                }
            }

            // Audio files are looked up in the app files directory, under a folder named by the
            // TEST_ID preference, or "AudioTest" when that preference is unset.
            String audioFilesDir = this.getFilesDir()+"/"+ Preferences.get(getApplicationContext(), "TEST_ID", "AudioTest");
            boolean allAudioFileUploaded = true;
            try {

                // The stored list holds name fragments that become paths of the form
                // audio_<name>.wav. Null means there is nothing to upload, and then
                // allAudioFileUploaded stays true.
                ArrayList<String> audioFileNames = (ArrayList<String>) CAUtility.getObject(getApplicationContext(), "testAudioFiles");

                if (audioFileNames != null) {
                    Log.i("TestResponse", "audiofilename = " + audioFileNames);

                    // Only the head of the list is handled, and attempts counts its tries, so each
                    // file gets four tries (attempts 0 to 3). For example, a file that fails every
                    // time is tried at 0, 1, 2 and 3. At 4 the else branch saves the remaining
                    // list and stops.
                    for (int attempts = 0; audioFileNames.size() > 0; attempts++) {
                        if (attempts <= 3 && CAUtility.isConnectedToInternet(getApplicationContext())) {
                            // The flag is cleared before the upload, so an exception thrown during
                            // it lands in the outer catch with the flag still false, and
                            // completion is not reported.
                            allAudioFileUploaded = false;
                            String filePath = audioFilesDir + "/audio_" + audioFileNames.get(0) + ".wav";
                            File file = new File(filePath);

                            // A file that no longer exists on disk counts as uploaded and is
                            // dropped from the list.
                            if (file.exists()) {
                                allAudioFileUploaded = CAServerInterface.uploadMediaFile(filePath, true);
                            } else {
                                allAudioFileUploaded = true;
                            }
                            if (allAudioFileUploaded) {
                                if (audioFileNames.size() != 0) {
                                    // The loop increment brings the count back to 0 for the next file.
                                    attempts = -1;
                                    // The shortened list is saved after each success, so if the
                                    // loop stops offline, the stored list still matches what is
                                    // left to upload.
                                    audioFileNames.remove(0);
                                    CAUtility.saveObject(getApplicationContext(), audioFileNames, "testAudioFiles");
                                } else {
                                    CAUtility.deleteObject(getApplicationContext(), "testAudioFiles");
                                }
                            }
                        } else {
                            // Files remain (offline or out of retries), so not every file went through.
                            allAudioFileUploaded = false;
                            // Out of retries: keep the remaining files for a later run.
                            if (attempts > 3) {
                                CAUtility.saveObject(getApplicationContext(), audioFileNames, "testAudioFiles");
                            }
                            break;
                        }
                    }

                    // Once every file is gone, the stored list is deleted instead of being kept as
                    // an empty list.
                    if (audioFileNames.size() == 0) {
                        CAUtility.deleteObject(getApplicationContext(), "testAudioFiles");
                    }
                }
            } catch (Exception e) {
            }
            // Completion is reported only when every pending response synced and no audio file was
            // left behind in this run.
            if(allQuestionsSync && allAudioFileUploaded) {
                CAUtility.setTestStatus(getApplicationContext(), "completed");
                Preferences.put(getApplicationContext(), "IS_TEST_DATA_UPLOADED", true);
                CAUtility.sendEmailForTestCompletion(getApplicationContext());
            }
        } else {
            // With no stored TEST_ID, "-1" is used as the id.
            String testid = Preferences.get(getApplicationContext(), "TEST_ID", "-1");
            ArrayList<TestResponse> unsyncedTests = TestResponse.getUnsyncedTests(testid);
            Log.i("TestResponse", "service unSync tests = "+unsyncedTests.size());
            // The same intent is reused for every broadcast, and one broadcast goes out for each
            // response that syncs.
            Intent testIntent = new Intent("com.syleNex.uploadtestresult");
            for(int i=0; i<unsyncedTests.size(); i++) {
                TestResponse test = unsyncedTests.get(i);
                // Status 2 is written before the network call so the record is marked as in
                // flight. The final status, 1 on success or 0 on failure, is written after the
                // call.
                test.setSyncStatus(2);
                TestResponse.update(test);
                // Call the service for one question at a time
                if(syncTestResponse(test)) {
                    test.setSyncStatus(1);
                    Log.i("TestResponse", "testId : "+test.getTestId()+", QuestionId : "+ test.getQuestionId()+" Synced");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(testIntent);
                } else {
                    Log.i("TestResponse", "testId : "+test.getTestId()+", QuestionId : "+ test.getQuestionId()+" not Synced");
                    test.setSyncStatus(0);
                }
                TestResponse.update(test);           
            }
            // The full response list is loaded only to log its size.
            ArrayList<TestResponse> logList = TestResponse.get(testid);
            Log.i("TestResponse", "totaltests = "+logList.size());

            // EnglishTest records follow the same 2, then 1 or 0 pattern, where success means
            // setTestStatus returned 1.
            ArrayList<EnglishTest> unsyncTests = EnglishTest.getUnsyncedTests();
            for (int i=0; i<unsyncTests.size(); i++){
                EnglishTest test = unsyncTests.get(i);
                test.setSyncStatus(2);
                EnglishTest.update(test);
                if(updateTestStatus(test) == 1) {
                    test.setSyncStatus(1);
                }  else {
                    test.setSyncStatus(0);
                }
                EnglishTest.update(test);
            }
        }
    }
}
