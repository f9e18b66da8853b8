/*
 * Integration tests against the web application started by mvn jetty:run, each going through an
 * Http session that keeps its cookies. They cover security headers, stripping of parameters that
 * carry scripts, JWT checks on the API, the FORM logon page, routing of the welcome page by
 * promotion level and user, redirects for expired sessions, and re-reading the settings store. The
 * tests set the promotion level as a system property and expect the server to follow it, so the
 * server has to share this JVM.
 */
package garmevik.webutillib.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import garmevik.webutillib.security.Tokens;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The request-level jobs of the library, over HTTP against mvn jetty:run's web application. */
public class HostIT {

	private static final String LEVEL = "garmevik.promotionlevel";
	/**
	 * The command-list request (%3D is an encoded "="); an accepted request's reply ends with
	 * messageProcessedOk.
	 */
	private static final String COMMAND_LIST = "/command?message=command%3DgetCommandList&user=x";

	private final Http http = new Http();

	@After
	public void backToDevelopment() {
		// The level is JVM-wide, so it returns to development whatever a test set.
		System.clearProperty(LEVEL);
	}

	@Test
	public void securityHeadersOnDynamicPagesOnly() throws Exception {
		Http.Response page = http.get("/logon");
		assertEquals("SAMEORIGIN", page.header("X-Frame-Options"));
		assertEquals("frame-ancestors 'self'", page.header("Content-Security-Policy"));
		assertEquals("no-cache, no-store, must-revalidate", page.header("Cache-Control"));
		assertEquals("no-cache", page.header("Pragma"));

		// A static file keeps the frame header but gets none of the no-cache headers.
		Http.Response file = http.get("/resources/webutillib/css/prod.css");
		assertEquals(200, file.status);
		assertEquals("SAMEORIGIN", file.header("X-Frame-Options"));
		assertNull(file.header("Pragma"));

		http.login("user001", "secret001");
		Http.Response resource = http.get("/javax.faces.resource/theme.css.xhtml?ln=primefaces-aristo");
		assertEquals(200, resource.status);
		assertNull(resource.header("Pragma"));
	}

	@Test
	public void parametersWithScriptsAreStripped() throws Exception {
		assertTrue(http.get(COMMAND_LIST).body.endsWith("messageProcessedOk"));
		// The same command with a script in the user parameter is answered as not processed.
		String stripped = "/command?message=command%3DgetCommandList&user=" + Http.encode("<script>alert(1)</script>");
		assertEquals("messageProcessedNok", http.get(stripped).body);
	}

	@Test
	public void jwtGuardsTheApi() throws Exception {
		Http.Response ok = http.get("/api/command?message=command%3DgetCommandList&user=x", "Authorization",
				"Bearer " + Tokens.sign(Arrays.asList("reader", "writer")));
		assertEquals(200, ok.status);
		assertTrue(ok.body, ok.body.endsWith("messageProcessedOk"));

		// A null entry means no Authorization header is sent; each other entry changes one
		// argument of Tokens.sign from the accepted call.
		String[] refused = { null, Tokens.sign("other", Tokens.AUDIENCE, 10, "reader", true),
				Tokens.sign(Tokens.ISSUER, "other", 10, "reader", true),
				Tokens.sign(Tokens.ISSUER, Tokens.AUDIENCE, -10, "reader", true),
				Tokens.sign(Tokens.ISSUER, Tokens.AUDIENCE, 10, "reader", false) };
		for (String token : refused) {
			Http.Response response = token == null ? http.get("/api/command")
					: http.get("/api/command", "Authorization", "Bearer " + token);
			assertEquals(401, response.status);
			// Every refusal answers 401 with a JSON body that names JWT_PARSE_FAILURE and gives a
			// description.
			assertTrue(response.body, response.body.contains("\"error\":\"JWT_PARSE_FAILURE\""));
			assertTrue(response.body, response.body.contains("\"description\":\""));
		}
	}

	@Test
	public void logonPageAndFormLogin() throws Exception {
		Http.Response page = http.get("/logon");
		assertTrue(page.body.contains("<form action=\"j_security_check\" method=\"post\""));
		assertFalse(page.body.contains("Logon failed"));
		// Without a location header the help link uses the external site; with "internal" it uses
		// the internal site.
		assertTrue(page.body.contains("openHelp('http:////info.example/general/any/help/logon.htm')"));
		Http.Response internal = http.get("/logon?error=true", "X-Request-Location", "internal");
		assertTrue(internal.body.contains("Logon failed"));
		assertTrue(internal.body.contains("openHelp('http://info.internal.example/general/any/help/logon.htm')"));

		// An anonymous request for a protected page is redirected to the logon page.
		assertEquals(Http.BASE + "/logon", new Http().get("/index.xhtml").header("Location"));
		Http.Response wrong = new Http().login("user001", "wrong");
		// The wrong password is tried in a separate session, so the main session's later login is
		// not affected.
		assertEquals(Http.BASE + "/logon?error=true", wrong.header("Location"));
		Http.Response right = http.login("user001", "secret001");
		assertEquals(Http.BASE + "/index.xhtml", right.header("Location"));
		assertEquals(200, http.get("/index.xhtml").status);
	}

	@Test
	public void welcomeRoutesByLevelUserAndStore() throws Exception {
		assertEquals(200, http.get("/welcome").status);

		// At the test level, an anonymous welcome request goes to logon. A user with a location
		// cookie gets the page, and a tech user gets it only without that cookie.
		System.setProperty(LEVEL, "test");
		Http user = new Http();
		user.login("user001", "secret001");
		user.cookies.put("location_id", "4711");
		assertEquals(200, user.get("/welcome").status);
		assertEquals(Http.BASE + "/logon", new Http().get("/welcome").header("Location"));
		Http tech = new Http();
		tech.login("tech001", "techpass");
		assertEquals(200, tech.get("/welcome").status);
		tech.cookies.put("location_id", "4711");
		assertEquals(Http.BASE + "/logon", tech.get("/welcome").header("Location"));
		// In a copy of the settings the tech password setting is commented out with "#"; after
		// REFRESH the user's welcome page fails with 500.
		http.withSetting("java_admin_techjaid_passwd=", "#", () -> {
			http.get(Http.REFRESH);
			assertEquals(500, user.get("/welcome").status);
		});
	}

	@Test
	public void anExpiredSessionGoesToThePortal() throws Exception {
		// A session id the server never issued is handled as an expired session.
		http.cookies.put("JSESSIONID", "expired");
		assertEquals(Http.BASE + "/", http.get(COMMAND_LIST).header("Location"));
		assertEquals(200, http.get("/").status);
		assertFalse("expired".equals(http.cookies.get("JSESSIONID")));
		http.cookies.put("JSESSIONID", "expired");
		System.setProperty(LEVEL, "syst");
		// Outside development the redirect goes to the level's portal: syst-portal for syst and
		// portal for prod.
		assertEquals("http://syst-portal/", http.get(COMMAND_LIST).header("Location"));
		// A JSF ajax request gets status 200 and a partial-response redirect instead of a Location
		// header.
		Http.Response ajax = http.get(COMMAND_LIST, "Faces-Request", "partial/ajax");
		assertEquals(200, ajax.status);
		assertTrue(ajax.body, ajax.body.endsWith("<partial-response><redirect url=\"http://syst-portal/\"></redirect></partial-response>"));
		System.setProperty(LEVEL, "prod");
		assertEquals("http://portal/", http.get(COMMAND_LIST).header("Location"));
		// The logon page, JSF resources and the root are left out of the expired-session redirect.
		for (String unchecked : new String[] { "/logon.xhtml", "/javax.faces.resource/theme.css.xhtml", "" }) {
			String location = http.get(unchecked).header("Location");
			assertFalse(unchecked + " " + location, location != null && location.contains("portal"));
		}
	}

	@Test
	public void refreshAssKeysRereadsTheSettings() throws Exception {
		// The copy renames the "internal" location value to "inside". Before REFRESH the old
		// mapping still applies; after it, "inside" counts as internal.
		http.withSetting("java_request_location_internal=internal", "java_request_location_internal=inside", () -> {
			assertFalse(http.get("/logon", "X-Request-Location", "inside").body.contains("info.internal.example"));
			assertEquals("messageProcessedOk", http.get(Http.REFRESH).body);
			assertTrue(http.get("/logon", "X-Request-Location", "inside").body.contains("info.internal.example"));
		});
	}
}
