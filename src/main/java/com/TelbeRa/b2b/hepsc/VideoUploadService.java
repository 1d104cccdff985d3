/*
 * Uploads recorded competition videos as multipart POST requests and records each outcome in a
 * JSON map kept in preferences. onHandleWork reads that map, which is keyed by student id, and
 * picks the entries still to send. For each one it builds the video path from the student id and
 * calls uploadVideo with the entry's id and page details. uploadVideo streams the file and a set
 * of form fields to the server, then reads the reply to decide success. Each result is written
 * back into the map, and the map is saved after every entry, so a run that stops partway keeps
 * what it finished.
 */
package com.TelbeRa.b2b.hepsc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background job that uploads each recorded competition video not yet uploaded and stores the
 * outcome in preferences.
 */
public class VideoUploadService extends JobIntentService {
    /**
     * JobIntentService needs the same job id, here 10022, for every enqueue of this class;
     * onHandleWork reads nothing from the intent.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, VideoUploadService.class, 10022, intent);
    }

    /**
     * A missing file, a bad URL or a network failure ends in an IOException or
     * MalformedURLException and returns false. The body is the file part first, then plain text
     * fields, each opened by "--" plus the boundary.
     */
    public final boolean uploadVideo(String videoFilePath, int entryId, String studentId, JSONObject pageDetailObj) {
        DataOutputStream outputStream = null;
        BufferedReader reader = null;

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        String crlf = "\r\n";
        // Reads go in chunks of at most 1 MiB (1048576 bytes), so the whole video is never held in
        // memory at once.
        int maxBufferSize = 1048576;

        boolean isUploaded = false;
        File file = null;
        FileInputStream fileInputStream = null;
        HttpURLConnection client = null;
        try {
            file = new File(videoFilePath);

            fileInputStream = new FileInputStream(file);

            // The function and competition values are sent both in the query string and as form
            // fields further down.
            URL url = new URL(CAServerInterface.getServerUrl(getApplicationContext()) + "?function=setCompetitionDataAndUpload&competition=true");
            client = (HttpURLConnection) url.openConnection();

            client.setDoInput(true);
            client.setDoOutput(true);

            client.setUseCaches(false);
            client.setRequestMethod("POST");
            client.setRequestProperty("Connection", "Keep-Alive");
            client.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outputStream = new DataOutputStream(client.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\";filename=\"" + file.getName() + "\"" + crlf);
            outputStream.writeBytes(crlf);

            // Chunk size follows available(). For example, a 2,500,000-byte file gives reads of
            // 1,048,576, 1,048,576 and 402,848 bytes. After that available() is 0, the read asks
            // for 0 bytes and returns 0, and the loop ends. An empty file sends an empty file
            // part.
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // The buffer is sized once from the first available() value; later reads ask for no
            // more than that, because the remaining count only shrinks.
            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            Log.i("ImageUpload", "upload-bytesRead: " + bytesRead);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                Log.i("ImageUpload", "upload-bytesRead: " + bytesRead);
            }

            //close the streams //
            fileInputStream.close();

            // This CRLF after the file bytes ends the file part before the next boundary line.
            outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"function\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes("setCompetitionDataAndUpload" + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"competition_name\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(pageDetailObj.optString("competition_name", "NA") + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"competitionEntryId\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // Numeric fields are written as decimal text, e.g. entryId 42 is sent as "42".
            outputStream.writeBytes(entryId + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"filename\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(file.getName() + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"is_demo\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes("0" + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"is_test\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes("1" + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"end_time\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // end_time is the moment of sending, formatted by CAUtility, not the time the video
            // was recorded.
            outputStream.writeBytes(CAUtility.getFormattedDate_YYYY_MM_DD_HH_MM_SS(System.currentTimeMillis()) + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"studentId\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(studentId + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"duration\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // opt returns null for a missing key, and this concatenation then sends the text
            // "null".
            outputStream.writeBytes(pageDetailObj.opt("duration") + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"competition\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes("true" + lineEnd);

            // The trailing "--" after the boundary marks the end of the whole multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            outputStream.flush();
            outputStream.close();
            // Setting the reference to null after closing makes the close in the finally block
            // throw into its empty catch instead of closing a second time; reader is handled the
            // same way.
            outputStream = null;

            // getInputStream sends the request and waits for the reply; an HTTP error status
            // surfaces here as an IOException, which returns false.
            reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

            // The upload succeeded if any line of the response contains "true"
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            Log.i("ImageUpload", "Reading response");
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                if (line.contains("true")) {
                    isUploaded = true;
                }
                Log.i("ImageUpload", "response-bytesRead: " + line);
            }
            reader.close();
            reader = null;

        } catch (MalformedURLException malformedurlexception) {
            isUploaded = false;
        } catch (IOException ioexception) {
            isUploaded = false;
        } finally {
            // Each cleanup step sits in its own try, so a null reference left by an early failure
            // does not stop the remaining steps.
            try {
                client.disconnect();
            } catch (Throwable t) {
            }

            try {
                outputStream.close();
            } catch (Throwable t) {
            }

            try {
                reader.close();
            } catch (Throwable t) {
            }

            try {
                fileInputStream.close();
            } catch (Throwable t) {
            }
        }

        return isUploaded;
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Exceptions thrown while reading or updating the map are printed and end this run;
        // entries not yet reached stay as they are in preferences for a later run.
        Context context = getApplicationContext();
        try {
            System.out.println("devlog VideoUploadService");
                try {
                    // competition entries keyed by student id
                    JSONObject demoTakenData = new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
                    System.out.println("devlog demoTakenData:" + demoTakenData.toString());

                    Iterator<String> ids = demoTakenData.keys();
                    //each entry is checked in turn
                    while (ids.hasNext()) {
                        String studentId = ids.next();
                        System.out.println("devlog studentId:" + studentId);
                        // a video already uploaded, or not yet recorded, is not sent
                        if (demoTakenData.getJSONObject(studentId).optBoolean("uploaded") || !demoTakenData.getJSONObject(studentId).optBoolean("test")) {
                            continue;
                        }
                        // The path must match where the video was saved: the files dir plus
                        // /hepsc/video_<studentId>.mp4, e.g. student 17 gives
                        // .../hepsc/video_17.mp4.
                        String path = getFilesDir() + "/hepsc/video_" + studentId + ".mp4";
                        // getInt and getJSONObject throw JSONException when competitionEntryId or
                        // pageDetailObj is missing. The outer catch takes that exception, which
                        // stops the loop for every later student.
                        boolean uploaded = uploadVideo(path,  demoTakenData.getJSONObject(studentId).getInt("competitionEntryId"),  studentId,  demoTakenData.getJSONObject(studentId).getJSONObject("pageDetailObj"));

                        try {
                            if (demoTakenData.has("" + studentId)) {
                                // A failed upload stores uploaded as false and leaves test set, so
                                // the entry is picked again on the next run.
                                demoTakenData.getJSONObject(String.valueOf(studentId)).put("uploaded", uploaded);
                                if (uploaded)
                                    demoTakenData.getJSONObject(String.valueOf(studentId)).put("test", uploaded);
                            }
                            //update preference
                            Preferences.put(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", demoTakenData.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
