// Stands in for nothing outside: the request side of the server stand-in (ServerStandIn). It reads
// one HTTP exchange into its parameters (query, form body, multipart parts), its uploaded files
// and its JSON body.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

	/** One file part of a multipart body. */
	static final class Upload {
		final String fileName;
		final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	final Map<String, String> params = new HashMap<>();
	final Map<String, Upload> files = new LinkedHashMap<>();
	/** The body when it is JSON (Functions, Firestore and Auth calls), else null. */
	JSONObject json;

	static Request read(HttpExchange exchange) throws Exception {
		Request request = new Request();
		request.parseForm(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type.toLowerCase();
		if (type.startsWith("multipart/form-data")) {
			request.parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
			return request;
		}
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (type.contains("json") || text.startsWith("{")) {
			request.json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
		} else {
			request.parseForm(text);
		}
		return request;
	}

	/** The parameter, or "" when it is missing. */
	String get(String key) {
		String value = params.get(key);
		return value == null ? "" : value.trim();
	}

	private void parseForm(String form) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private void parseMultipart(byte[] body, String contentType) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			if (headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
			int contentEnd = next - 2; // CRLF before the next delimiter
			byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (fileName != null) {
				files.put(name, new Upload(fileName, content));
			} else if (name != null) {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	/** The value of name="..." in a Content-Disposition line, not matching inside another key. */
	private static String headerValue(String headers, String key) {
		int at = 0;
		while ((at = headers.indexOf(key + "=\"", at)) >= 0) {
			char before = at == 0 ? ';' : headers.charAt(at - 1);
			if (before == ';' || before == ' ') {
				int from = at + key.length() + 2;
				return headers.substring(from, headers.indexOf('"', from));
			}
			at++;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
