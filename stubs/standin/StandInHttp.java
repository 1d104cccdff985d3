/*
 * Stand-in plumbing, not part of any library: the stand-ins of Firestore and Cloud Functions in stubs/ send
 * their calls with it to the app's server setting (CAServerInterface.getServerUrl), where the server stand-in
 * answers them.
 */
package standin;

import com.TelbeRa.common.CAApplication;
import com.TelbeRa.common.server.CAServerInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class StandInHttp {

	/** Where the stand-ins' tasks run, off the main thread as the libraries' own do. */
	public static final Executor EXECUTOR = Executors.newCachedThreadPool();

	private StandInHttp() {
	}

	/** POSTs body as JSON to the server's function and returns its JSON answer. */
	public static JSONObject post(String function, JSONObject body) throws IOException {
		String base = CAServerInterface.getServerUrl(CAApplication.getApplication());
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "?function=" + function).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = "";
		if (in != null) {
			text = new String(Request.readAll(in), StandardCharsets.UTF_8);
			in.close();
		}
		if (code >= 400) {
			throw new IOException("HTTP " + code + " from " + function + ": " + text);
		}
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			throw new IOException("Not JSON from " + function + ": " + text, e);
		}
	}

	/** JSON to plain Java: objects become HashMaps, arrays ArrayLists, null stays null. */
	public static Object toJava(Object json) {
		if (json == null || json == JSONObject.NULL) {
			return null;
		}
		if (json instanceof JSONObject) {
			HashMap<String, Object> map = new HashMap<>();
			JSONObject object = (JSONObject) json;
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, toJava(object.opt(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		return json;
	}

	/** Plain Java to JSON, the reverse of toJava. */
	public static Object toJson(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				try {
					object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
				} catch (Exception e) {
					throw new IllegalArgumentException(e);
				}
			}
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) value) {
				array.put(toJson(item));
			}
			return array;
		}
		return value;
	}
}
