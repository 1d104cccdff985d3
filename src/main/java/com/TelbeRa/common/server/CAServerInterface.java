/*
 * Sends every request to one server address kept in private shared preferences. getServerUrl reads
 * that address on each call, so a changed setting applies to the next request. Each call is the
 * address plus a function query parameter. callPHPActionSync posts form-encoded parameters,
 * uploadMediaFile streams a multipart body, and doSync replays a URL built by buildUrl with an
 * empty body. All of them open connections through open, which sets the timeouts and turns off
 * caching. Most read the answer through readBody, which turns any status of 400 or more into an
 * IOException.
 */
package com.TelbeRa.common.server;

import android.content.Context;

import com.TelbeRa.common.CAApplication;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The one way to the app's server.
 */
public class CAServerInterface {

    /** The server address, a setting that can be changed while the app runs. */
    public static final String SETTINGS_NAME = "ServerSetting";
    public static final String KEY_SERVER_URL = "SERVER_URL";
    public static final String DEFAULT_SERVER_URL = "https://mail.learning-app.example/english-app/home.php";

    /**
     * Reads the setting anew on every call and falls back to the default when nothing is stored;
     * it goes through the application context, so any Context may be passed.
     */
    public static String getServerUrl(Context context) {
        return context.getApplicationContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public static void setServerUrl(Context context, String url) {
        // commit writes synchronously, so a following getServerUrl already sees the new address,
        // at the cost of blocking on disk I/O.
        context.getApplicationContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_SERVER_URL, url).commit();
    }

    /**
     * Calls action on the app's server (its PHP functions) with the parameters as a form body and
     * returns the answer's body. An HTTP error status throws IOException.
     */
    public static String callPHPActionSync(Context context, String action, ArrayList<CAServerParameter> parameters) throws IOException {
        // The encoded action goes into the query string and the parameters go into the body; for
        // action usedTest the URL ends in ?function=usedTest.
        HttpURLConnection connection = open(getServerUrl(context) + "?function=" + URLEncoder.encode(action, "UTF-8"));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The whole body must be written and closed here before readBody asks for the response
        // code.
        OutputStream out = connection.getOutputStream();
        out.write(formBody(parameters).getBytes("UTF-8"));
        out.close();
        return readBody(connection);
    }

    /**
     * The account calls (login, sign-up, verification) go to the same server as the PHP actions.
     */
    public static String callTelbeRaActionSync(Context context, String action, ArrayList<CAServerParameter> parameters) throws IOException {
        // Has no logic of its own: it uses the same URL, form body and error handling as
        // callPHPActionSync.
        return callPHPActionSync(context, action, parameters);
    }

    /**
     * Uploads a recorded file to the server as multipart/form-data (function=uploadMediaFile), with
     * the user's e-mail and the current TEST_ID. Returns true when the server answers "success".
     */
    public static boolean uploadMediaFile(String path, boolean isTest) {
        // Takes the context from the application, not from the caller.
        Context context = CAApplication.getApplication();
        // The time suffix makes the boundary unlikely to occur inside the file bytes.
        String boundary = "*****" + System.currentTimeMillis();
        String lineEnd = "\r\n";
        HttpURLConnection connection = null;
        try {
            File file = new File(path);
            connection = open(getServerUrl(context) + "?function=uploadMediaFile");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            ArrayList<CAServerParameter> fields = new ArrayList<CAServerParameter>();
            fields.add(new CAServerParameter("test", String.valueOf(isTest)));
            // A missing stored e-mail or TEST_ID is sent as an empty field rather than left out.
            fields.add(new CAServerParameter("email", Preferences.get(context, "DEFAULT_EMAIL", "")));
            fields.add(new CAServerParameter("testId", Preferences.get(context, "TEST_ID", "")));
            fields.add(new CAServerParameter("filename", file.getName()));
            // Each text field is its own part: a boundary line, a Content-Disposition header, a
            // blank line, the value, then CRLF.
            for (CAServerParameter field : fields) {
                out.writeBytes("--" + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"" + field.key + "\"" + lineEnd + lineEnd);
                // Values are written as UTF-8 bytes because writeBytes keeps only the low byte of
                // each char; the header lines use writeBytes, so keys and file names are assumed
                // to be ASCII.
                out.write(field.value.getBytes("UTF-8"));
                out.writeBytes(lineEnd);
            }
            out.writeBytes("--" + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\";filename=\"" + file.getName() + "\"" + lineEnd);
            out.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB chunks; read returns -1 at end of file, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The boundary with two trailing dashes closes the multipart body.
            out.writeBytes(lineEnd + "--" + boundary + "--" + lineEnd);
            out.close();
            // Any JSON object with a success key counts; a non-JSON answer or an HTTP error throws
            // and ends in the catch.
            return new JSONObject(readBody(connection)).has("success");
        } catch (Exception e) {
            // Every failure, including a missing file or a network error, becomes false, so
            // callers cannot tell the causes apart.
            return false;
        } finally {
            // disconnect runs on every path, including the successful return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a stored request URL again (SyncService). Returns the answer, or null when the server
     * answered with an error status.
     */
    public static String doSync(String url) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // A fixed length of 0 sends an empty POST body; the parameters travel in the stored URL's
        // query string.
        connection.setFixedLengthStreamingMode(0);
        connection.getOutputStream().close();
        // Unlike readBody, an error status returns null instead of throwing, so the caller can
        // tell a rejected request from a network failure, which still throws IOException.
        if (connection.getResponseCode() >= 400) {
            return null;
        }
        return readBody(connection);
    }

    /**
     * The full GET form of a call, e.g. home.php?function=usedTest&email=a%40b.c, as SyncService
     * stores it.
     */
    public static String buildUrl(String domainUrl, String action, ArrayList<CAServerParameter> parameters) {
        try {
            String query = formBody(parameters);
            // With no parameters the query is empty and no & is added; action usedTest with no
            // parameters gives domainUrl?function=usedTest.
            return domainUrl + "?function=" + URLEncoder.encode(action, "UTF-8") + (query.length() > 0 ? "&" + query : "");
        } catch (IOException e) {
            // UTF-8 is always supported, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static String formBody(ArrayList<CAServerParameter> parameters) throws IOException {
        StringBuilder body = new StringBuilder();
        // A null list gives an empty string, just as an empty list does.
        if (parameters != null) {
            for (CAServerParameter parameter : parameters) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(parameter.key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameter.value == null ? "" : parameter.value, "UTF-8"));
            }
        }
        return body.toString();
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect and 60 seconds to read, given in milliseconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setUseCaches(false);
        return connection;
    }

    public static String readBody(HttpURLConnection connection) throws IOException {
        // getResponseCode waits for the server's answer, so any request body has to be closed
        // before this call.
        int code = connection.getResponseCode();
        if (code >= 400) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        // Only the success stream is read; error bodies never reach callers.
        return CAUtility.readStream(connection.getInputStream());
    }
}
