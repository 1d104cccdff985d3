/*
 * Background job that uploads one recorded WAV answer and reports the outcome by local broadcast.
 * Callers queue an Intent through enqueueWork; the handler derives the file path from app storage,
 * the stored test ID and the intent's "id" extra, calls the server upload, then broadcasts the id
 * with a success flag.
 */
package com.TelbeRa.test;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.CAJobIntentService;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;

import java.util.HashMap;

public class AudioUploadService extends CAJobIntentService {
    /**
     * Every job for this service uses ID 1001, as JobIntentService expects one ID per service
     * class.
     */
    public static void enqueueWork(Context context, Intent work) {

        JobIntentService.enqueueWork(context, AudioUploadService.class, 1001, work);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent){

        // The directory is named by the TEST_ID preference, falling back to "AudioTest" if none is
        // stored.
        String movPath=getFilesDir()+"/"+Preferences.get(getApplicationContext(),"TEST_ID","AudioTest");

        if(intent==null)
            return;
        String subTestId =intent.getStringExtra("id");
        String questionSeq =intent.getStringExtra("sequence");
        String json =intent.getStringExtra("json");
        String dataSource =intent.getStringExtra("dataSource");
        String googlefilter =intent.getStringExtra("googlefilter");
        String testNumber =intent.getStringExtra("testnumber");
        String subtestType =intent.getStringExtra("section");
        // An id of "7" gives audio_7.wav; a missing id gives audio_null.wav.
        String storedFileName ="audio_"+subTestId+".wav";
        Log.i("AudioUploaderService", "Uploading");
        boolean isSuccess = CAServerInterface.uploadMediaFile(movPath+"/"+storedFileName, true);
        Log.i("AudioUpload", movPath+"/"+storedFileName+" : "+ isSuccess);

        if(!isSuccess){
            HashMap<String,String> startMap =new HashMap<String, String>();
            startMap.put("Section", subtestType);
            startMap.put("QuestionNo", String.valueOf(questionSeq+"1"));
        }
        // Sent whether or not the upload succeeded; receivers read the boolean "result" extra to
        // tell which.
        Intent dialogIn = new Intent("com.audioTest.upload");

        dialogIn.putExtra("id", subTestId);
        dialogIn.putExtra("result", isSuccess);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dialogIn);
    }
}
