/*
 * Drives the upload page of a running web application over HTTP as a logged-in user, then checks
 * both the server's answers and the files it writes under target/uploads. Before each test,
 * openThePage logs in and keeps the page's JSF view state, and every later post sends that view
 * state back so that JSF can restore the view the form came from. The upload helper builds a JSF
 * partial Ajax multipart request for the file field. The name test instead posts URL-encoded forms
 * by hand, both as Ajax and as a plain submit.
 */
package garmevik.webutillib.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The upload example page, logged in, over HTTP against mvn jetty:run's web application. */
public class UploadIT {

	/**
	 * The standard EICAR anti-virus test string, which the virus scan is expected to flag; the two
	 * literals are joined at compile time into one constant.
	 */
	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!$H+H*";
	private final Http http = new Http();
	/**
	 * Set by openThePage before each test and sent with every upload and form post of that test.
	 */
	private String viewState;

	@Before
	public void openThePage() throws Exception {
		// Logging in comes first so that the page is fetched within the logged-in session; the
		// view state is then taken from the returned markup.
		http.login("user001", "secret001");
		viewState = Http.viewState(http.get("/upload.xhtml").body);
	}

	private String upload(String fileName, String content) throws Exception {
		// A LinkedHashMap keeps the fields in insertion order in the multipart body. The entries
		// mark a JSF partial Ajax request whose source and executed component is the file input
		// and which re-renders only the file message, the part the tests search in the answer.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("uploadForm", "uploadForm");
		fields.put("javax.faces.ViewState", viewState);
		fields.put("javax.faces.partial.ajax", "true");
		fields.put("javax.faces.source", "uploadForm:file");
		fields.put("javax.faces.partial.execute", "uploadForm:file");
		fields.put("javax.faces.partial.render", "uploadForm:fileMessage");
		return http.multipart("/upload.xhtml", fields, "uploadForm:file", fileName, content).body;
	}

	@Test
	public void aCleanFileIsStoredUnderItsNamePart() throws Exception {
		// The stored file is deleted first, so the content check below cannot pass on a file left
		// by an earlier run.
		File stored = new File("target/uploads/clean-report.txt");
		stored.delete();
		// The name sent carries a Windows-style path: the message echoes the full name, while the
		// file lands under target/uploads as its last part only, clean-report.txt.
		String response = upload("C:\\docs\\clean-report.txt", "quarterly figures");
		assertTrue(response, response.contains("File C:\\docs\\clean-report.txt is stored."));
		assertEquals("quarterly figures", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
	}

	@Test
	public void anInfectedFileIsRefusedAndAFailingScanReported() throws Exception {
		String response = upload("infected.txt", EICAR);
		assertTrue(response, response.contains("File infected.txt holds a virus: it isn't stored."));
		assertFalse(new File("target/uploads/infected.txt").exists());

		// The block runs with the scan script setting replaced by one naming a script that does
		// not exist; Http.REFRESH is fetched first inside it, and an upload must then report the
		// failed scan and store nothing.
		http.withSetting("virusscan_script=stubs/virusscan.sh", "virusscan_script=stubs/missing.sh", () -> {
			http.get(Http.REFRESH);
			String scanned = upload("unscanned.txt", "text");
			assertTrue(scanned, scanned.contains("The virus scan failed: Scan script stubs/missing.sh does not exist"));
			assertFalse(new File("target/uploads/unscanned.txt").exists());
		});
	}

	@Test
	public void anEmptyNameIsRefusedByItsValidatorAndBackGoesToTheIndex() throws Exception {
		// The Ajax check executes only the name input and re-renders its message. The name value
		// is left open at the end, so the same body serves for an empty name and, with Jan
		// appended, for a filled one.
		String check = "uploadForm=uploadForm&javax.faces.ViewState=" + Http.encode(viewState)
				+ "&javax.faces.source=uploadForm%3Acheck&javax.faces.partial.ajax=true"
				+ "&javax.faces.partial.execute=uploadForm%3Aname&javax.faces.partial.render=uploadForm%3AnameMessage"
				+ "&uploadForm%3Aname=";
		String empty = http.post("/upload.xhtml", check, "Faces-Request", "partial/ajax").body;
		assertTrue(empty, empty.contains("<span id=\"uploadForm:nameMessage\">A name is required.</span>"));
		String named = http.post("/upload.xhtml", check + "Jan", "Faces-Request", "partial/ajax").body;
		assertTrue(named, named.contains("<span id=\"uploadForm:nameMessage\"></span>"));
		// The same check as a plain form submit, without the Ajax parameters, must show the same
		// required-name message in the full page.
		String plain = http.post("/upload.xhtml", "uploadForm=uploadForm&uploadForm%3Acheck=Check&uploadForm%3Aname="
				+ "&javax.faces.ViewState=" + Http.encode(viewState)).body;
		assertTrue(plain, plain.contains("<span id=\"uploadForm:nameMessage\">A name is required.</span>"));

		// Back is expected to answer with a redirect whose Location is the index page under
		// Http.BASE.
		Http.Response back = http.post("/upload.xhtml", "uploadForm=uploadForm&uploadForm%3Aback=Back"
				+ "&javax.faces.ViewState=" + Http.encode(viewState));
		assertEquals(Http.BASE + "/index.xhtml", back.header("Location"));
	}
}
