/*
 * A small HTTP client for the integration tests that acts as one browser session. send builds each
 * request on HttpURLConnection with the stored cookies and extra headers. It never follows
 * redirects, reads the body from the error stream for statuses of 400 and up, and updates the
 * cookie map from Set-Cookie. get, post, multipart, login and withSetting all go through send, and
 * viewState pulls out the JSF token a form post must send back.
 */
package garmevik.webutillib.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A browser session against the web application of mvn jetty:run: it keeps its cookies. */
public class Http {

	public static final String BASE = "http://localhost:8080/webutillib";
	/**
	 * Asks the web application to re-read its settings store.
	 */
	public static final String REFRESH = "/command?message=command%3DrefreshAssKeys&user=x";

	/** A step of a test. */
	public interface Step {
		/**
		 * Lets a test step throw checked exceptions, which Runnable does not allow.
		 */
		void run() throws Exception;
	}

	/**
	 * Insertion-ordered, so the Cookie header lists cookies in the order they were first set;
	 * tests may also add or remove entries directly.
	 */
	public final Map<String, String> cookies = new LinkedHashMap<>();

	public static class Response {
		public int status;
		public Map<String, List<String>> headers;
		public String body;

		public String header(String name) {
			List<String> values = headers(name);
			// When a header repeats, the last value in the list is returned; an absent header
			// gives null.
			return values.isEmpty() ? null : values.get(values.size() - 1);
		}

		public List<String> headers(String name) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				// Names are compared without case; the status line's null key never matches,
				// because equalsIgnoreCase(null) is false.
				if (name.equalsIgnoreCase(entry.getKey())) {
					return entry.getValue();
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * headers alternate name and value, for example get(path, "X-Request-Location", "internal").
	 */
	public Response get(String path, String... headers) throws Exception {
		return send("GET", path, null, null, headers);
	}

	public Response post(String path, String form, String... headers) throws Exception {
		return send("POST", path, form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", headers);
	}

	/** Posts the fields and one file as multipart/form-data, as a file upload does. */
	public Response multipart(String path, Map<String, String> fields, String fileField, String fileName,
			String content) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Each field becomes one part, with its value written as is; no content may contain
			// the boundary text.
			body.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(field.getKey())
					.append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
		}
		body.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(fileField)
				.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n")
				.append(content).append("\r\n--b0undary--\r\n");
		// No extra headers are passed here.
		return send("POST", path, body.toString().getBytes(StandardCharsets.UTF_8),
				"multipart/form-data; boundary=b0undary");
	}

	/** Logs in through the FORM login, as a browser that asked for a page does. */
	public Response login(String user, String password) throws Exception {
		get("/index.xhtml");
		// The first request leaves the server a saved protected request for the login to return
		// to; the credentials are not URL-encoded, so they must not contain "&" or "=".
		return post("/j_security_check", "j_username=" + user + "&j_password=" + password);
	}

	/**
	 * Runs the step while the settings store is a copy with this text replaced; the step has the web
	 * application read it (REFRESH), and it reads the real one again afterwards.
	 */
	public void withSetting(String text, String replacement, Step step) throws Exception {
		// Path of the settings store, read from this JVM's properties, which the server also
		// reads.
		String settings = System.getProperty("garmevik.ass.file");
		File changed = File.createTempFile("ass", ".properties");
		try {
			// Read and written as ISO-8859-1, the encoding of properties files, so every byte
			// survives; replace changes every occurrence of the text.
			Files.write(changed.toPath(), new String(Files.readAllBytes(Paths.get(settings)), "ISO-8859-1")
					.replace(text, replacement).getBytes("ISO-8859-1"));
			// Only the property changes; the step must send REFRESH itself for the server to read
			// the copy.
			System.setProperty("garmevik.ass.file", changed.getPath());
			step.run();
		} finally {
			// Restored and refreshed even when the step fails, so later tests see the real
			// settings.
			System.setProperty("garmevik.ass.file", settings);
			get(REFRESH);
			changed.delete();
		}
	}

	/** The JSF view state of a page, which a form post sends back. */
	public static String viewState(String page) {
		// Matches a hidden view-state input whose name, id and value come in that order, and
		// captures the value of the first match.
		Matcher matcher = Pattern.compile("name=\"javax.faces.ViewState\" id=\"[^\"]*\" value=\"([^\"]*)\"").matcher(page);
		if (!matcher.find()) {
			// Fails the test, with the page in the message, when the page holds no view state.
			throw new AssertionError("no view state in " + page);
		}
		return matcher.group(1);
	}

	public static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	private Response send(String method, String path, byte[] form, String type, String... headers)
			throws Exception {
		// Absolute URLs are used as given; any other path is appended to BASE.
		HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : BASE + path)
				.openConnection();
		// Redirects are not followed, so tests can check the Location header and the cookies that
		// each response sets.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			// Joins the stored cookies as "a=1; b=2".
			cookie.append(cookie.length() > 0 ? "; " : "").append(entry.getKey()).append('=').append(entry.getValue());
		}
		if (cookie.length() > 0) {
			connection.setRequestProperty("Cookie", cookie.toString());
		}
		// Pairs are read two at a time, so an odd count would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", type);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form);
			}
		}
		Response response = new Response();
		response.status = connection.getResponseCode();
		response.headers = connection.getHeaderFields();
		// For statuses of 400 and up the body is in the error stream, which can be null; the body
		// then stays empty.
		InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			// Reads until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		response.body = body.toString("UTF-8");
		for (String setCookie : response.headers("Set-Cookie")) {
			// Only the name=value before the first ";" is kept; attributes such as Path are
			// ignored.
			String pair = setCookie.split(";", 2)[0];
			String name = pair.substring(0, pair.indexOf('=')).trim();
			String value = pair.substring(pair.indexOf('=') + 1).trim();
			// An empty value or Max-Age=0 removes the cookie, which is how a cleared location_id
			// disappears from the map.
			if (value.isEmpty() || setCookie.contains("Max-Age=0")) {
				cookies.remove(name);
			} else {
				cookies.put(name, value);
			}
		}
		return response;
	}
}
