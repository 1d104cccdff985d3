/*
 * Posts a long URL as JSON to a URL-shortening web service and returns the "id" field of its JSON
 * reply, or an empty string when the connection, read or parse fails. The call runs synchronously
 * on the caller's thread, so the thread policy is relaxed first to let network access happen
 * there.
 */
package com.TelbeRa.refer;

import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Shortener {

    public static String getShortenURL(String longURL){
        String result ="";
        // From API 9 onward, permitting everything stops StrictMode from rejecting network use on
        // the main thread; the policy stays set on this thread after the method returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL("https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY");
            conn = (HttpURLConnection) url.openConnection(); // Open new connection for designated URL
            conn.setDoOutput(true); // Use connection to upload data to server
            conn.setRequestMethod("POST"); // Using POST method
            conn.setRequestProperty("Content-Type", "application/json");
            // The URL is quoted so that it cannot break out of the JSON string
            String data = "{ \"longUrl\":" + JSONObject.quote(longURL) + "}";
            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes()); // Write data to connection
            os.flush();
            os.close();
            // A non-success HTTP status makes getInputStream throw IOException, which leaves
            // result empty.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String output="";
            String line;
            while ((line=br.readLine())!=null)
            {
                output+=line;
            }
            br.close();
            JSONObject object;
            try
            {
                object = new JSONObject(output);
                // A missing "id" or an unparsable reply throws JSONException, so the empty string
                // is returned.
                result = object.getString("id");
            }
            catch(JSONException j)
            {
                j.printStackTrace();
            }

            return result;

        }
        catch(MalformedURLException m)
        {
            m.printStackTrace();
        }
        catch(IOException i)
        {
            i.printStackTrace();
        }
        finally
        {
            // Runs after the return above too, so the connection is released on success and
            // failure.
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

}
