/*
 * Integration tests for the JSF pages, each starting from a freshly logged-in Http session. They
 * check the shown web user, the language taken from the cookie, the user or the default, and the
 * session context form that writes encrypted language and location cookies. They also cover the
 * store-server case, skins, portal and logout links by level and location, help links, and the
 * error pages with their rising log numbers. submit() replays a form post with the view state of a
 * freshly loaded page.
 */
package garmevik.webutillib.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The JSF side of the library, logged in, over HTTP against mvn jetty:run's web application. */
public class JsfIT {

	private static final String LEVEL = "garmevik.promotionlevel";
	/**
	 * JUnit creates a new instance for each test, so cookies never carry over between tests.
	 */
	private final Http http = new Http();

	@Before
	public void login() throws Exception {
		http.login("user001", "secret001");
	}

	@After
	public void backToDevelopment() {
		System.clearProperty(LEVEL);
	}

	/** Submits a form of the page as the browser does, with the button or link that was clicked. */
	private Http.Response submit(String page, String form, String fields, String... headers) throws Exception {
		// The page is loaded first, so the post carries a view state the server has just issued.
		String body = http.get(page).body;
		// The form's own name=value pair marks which form was submitted. The fields come already
		// encoded, for example "toolbar%3AsessionContext=toolbar%3AsessionContext" for the
		// toolbar:sessionContext button.
		return http.post(page, form + "=" + form + "&" + fields + "&javax.faces.ViewState=" + Http.encode(Http.viewState(body)), headers);
	}

	private String index(String... headers) throws Exception {
		return http.get("/index.xhtml", headers).body;
	}

	@Test
	public void webUserIsShown() throws Exception {
		// The logged-in user's display name is rendered in the user span.
		assertTrue(index().contains("<span id=\"user\">Jan Peeters</span>"));
	}

	@Test
	public void languageFromCookieUserOrDefault() throws Exception {
		String page = index();
		assertTrue(page.contains("<span id=\"language\">EN</span>"));
		assertTrue(page.contains("<span id=\"languages\">[NL, EN, FR]</span>"));
		http.cookies.put("f_languageKey", "FR");
		assertTrue(index().contains("<span id=\"language\">FR</span>"));
		// An unknown language in the cookie falls back to EN.
		http.cookies.put("f_languageKey", "XX");
		assertTrue(index().contains("<span id=\"language\">EN</span>"));

		// With the user's language changed to DE in a copy of the settings, a new session shows NL
		// rather than DE.
		http.withSetting("user.language=EN", "user.language=DE", () -> {
			http.get(Http.REFRESH);
			// A new session, so its language is chosen afresh after the refresh.
			Http other = new Http();
			other.login("user001", "secret001");
			assertTrue(other.get("/index.xhtml").body.contains("<span id=\"language\">NL</span>"));
		});

		// In prod the language list and the session context button are not rendered.
		System.setProperty(LEVEL, "prod");
		page = index();
		assertFalse(page.contains("id=\"languages\""));
		assertFalse(page.contains("toolbar:sessionContext"));
	}

	@Test
	public void sessionContextSetsLanguageAndLocation() throws Exception {
		Http.Response prepare = submit("/index.xhtml", "toolbar", "toolbar%3AsessionContext=toolbar%3AsessionContext");
		// The toolbar button redirects to the session context form.
		assertEquals(Http.BASE + "/sessionContext.xhtml", prepare.header("Location"));
		String form = http.get("/sessionContext.xhtml").body;
		assertTrue(form.contains("<option value=\"FR\">Fran\u00e7ais</option>"));
		assertTrue(form.contains("<option value=\"EN\" selected=\"selected\">English</option>"));

		// A store number of 60 digits.
		String store = "123456789012345678901234567890123456789012345678901234567890";
		// With X-Forwarded-Proto set to https, the cookies set by the save are expected to carry
		// Secure, which the loop below checks.
		Http.Response save = submit("/sessionContext.xhtml", "sessionForm", "sessionForm%3Alanguage=FR"
				+ "&sessionForm%3Alocation=store&sessionForm%3AstoreNumber=" + store + "&sessionForm%3Asave=Save",
				"X-Forwarded-Proto", "https");
		assertEquals(Http.BASE, save.header("Location"));
		String cookies = save.headers("Set-Cookie").toString();
		// Both values start with "encr", which shows they are stored encrypted.
		assertTrue(cookies, cookies.contains("f_languageKey=encr") && cookies.contains("location_id=encr"));
		for (String cookie : save.headers("Set-Cookie")) {
			// Every cookie except the session id must be both HttpOnly and Secure.
			assertTrue(cookie, cookie.startsWith("JSESSIONID") || cookie.contains("; HttpOnly") && cookie.contains("; Secure"));
		}
		assertTrue(http.get("/").body.contains("<span id=\"language\">FR</span>"));

		submit("/index.xhtml", "toolbar", "toolbar%3AsessionContext=toolbar%3AsessionContext");
		save = submit("/sessionContext.xhtml", "sessionForm", "sessionForm%3Alanguage=NL"
				+ "&sessionForm%3Alocation=central&sessionForm%3AstoreNumber=&sessionForm%3Asave=Save");
		// Choosing central clears location_id with an empty value that expires in 1970 on Domain
		// localhost, so Http drops it from its map.
		assertTrue(save.headers("Set-Cookie").toString().contains("location_id=; Path=/; Domain=localhost; Expires=Thu, 01-Jan-1970"));
		assertFalse(http.cookies.containsKey("location_id"));
	}

	@Test
	public void aStoreServerTakesTheStoreFromTheLocationCookie() throws Exception {
		// Uncommenting location_store_id in a copy of the settings turns on the store-server
		// behaviour.
		http.withSetting("#location_store_id", "location_store_id", () -> {
			http.get(Http.REFRESH);
			http.cookies.put("location_id", "5555");
			submit("/index.xhtml", "toolbar", "toolbar%3AsessionContext=toolbar%3AsessionContext");
			String form = http.get("/sessionContext.xhtml").body;
			// The second location radio button comes preselected, and the number field shows the
			// plain cookie value 5555.
			assertTrue(form, form.contains("checked=\"checked\" name=\"sessionForm:location\" id=\"sessionForm:location:1\""));
			assertTrue(form, form.contains("name=\"sessionForm:storeNumber\" value=\"5555\""));
			submit("/sessionContext.xhtml", "sessionForm", "sessionForm%3Alanguage=FR&sessionForm%3Asave=Save");
			// Saving writes the cookie again, this time encrypted.
			assertTrue(http.cookies.get("location_id"), http.cookies.get("location_id").startsWith("encr"));
		});
	}

	@Test
	public void skinByLevelAndChangedInDevelopment() throws Exception {
		// %s is replaced by the skin name.
		String css = "href=\"/webutillib/javax.faces.resource/css/%s.css.xhtml?ln=webutillib\"";
		assertTrue(index().contains(String.format(css, "prod")));
		assertEquals(200, http.get("/javax.faces.resource/css/prod.css.xhtml?ln=webutillib").status);
		try {
			submit("/index.xhtml", "toolbar", "toolbar%3AskinTest=toolbar%3AskinTest");
			assertTrue(index().contains(String.format(css, "test")));
		} finally {
			// Resets the skin to prod even on failure; the first check of this test expects prod.
			submit("/index.xhtml", "toolbar", "toolbar%3AskinProd=toolbar%3AskinProd");
		}
		System.setProperty(LEVEL, "test");
		// Outside development the skin buttons are not offered.
		assertFalse(index().contains("toolbar:skinTest"));
	}

	@Test
	public void portalAndLogoutUrls() throws Exception {
		// In development the portal link is the application's own context path.
		assertTrue(index().contains("onclick=\"window.location='/webutillib'\">Portal"));
		System.setProperty(LEVEL, "test");
		String page = index();
		assertTrue(page.contains("onclick=\"window.location='https://portal.example/'\">Portal"));
		assertTrue(page.contains("window.location='ibm_security_logout?logoutExitPage=https://portal.example/'"));
		// An internal request gets the internal portal over http.
		assertTrue(index("X-Request-Location", "internal").contains("window.location='http://portal.internal.example/'"));
		Http supplier = new Http();
		supplier.login("supplier@corp.example", "secret002");
		// A supplier account gets the supplier portal instead.
		assertTrue(supplier.get("/index.xhtml", "X-Request-Location", "internal").body
				.contains("window.location='https://supplier.portal.example/'"));
	}

	@Test
	public void helpLinks() throws Exception {
		String page = index();
		// Without a location header the help links are protocol-relative ("//info.example/...");
		// internal requests get http.
		assertTrue(page.contains("id=\"helpdesk\" href=\"//info.example/general/en/help/helpdesk.htm\""));
		assertTrue(page.contains("id=\"help\" href=\"//info.example/programs/webutillib/en/help.htm#index\""));
		assertTrue(index("X-Request-Location", "internal")
				.contains("id=\"helpdesk\" href=\"http://info.internal.example/general/en/help/helpdesk.htm\""));
	}

	@Test
	public void exceptionsGoToTheErrorPage() throws Exception {
		index();
		// A view state the server never issued makes each post redirect to the error page with a
		// log number.
		Http.Response first = http.post("/index.xhtml", "toolbar=toolbar&javax.faces.ViewState=expired");
		Http.Response second = http.post("/index.xhtml", "toolbar=toolbar&javax.faces.ViewState=expired");
		String prefix = Http.BASE + "/error.xhtml?logNr=";
		assertTrue(first.header("Location"), first.header("Location").startsWith(prefix));
		long number = Long.parseLong(first.header("Location").substring(prefix.length()));
		// The log number counts up by one for each error, so the second number is one more than
		// the first.
		assertEquals(prefix + (number + 1), second.header("Location"));
		assertTrue(http.get("/error.xhtml?logNr=7").body.contains("<span id=\"logNr\">7</span>"));

		// Posting to the error page itself with a bad view state renders the inline HTML page,
		// which takes the next number.
		String inline = http.post("/error.xhtml", "javax.faces.ViewState=expired").body;
		assertTrue(inline, inline.startsWith("<html><head><title>Error</title></head><body><br/><br/><div>"
				+ "The application ended abnormally.<br/>Please try again, or contact the <a href="));
		assertTrue(inline, inline.contains("with log number " + (number + 2)));
		assertTrue(http.get("/unexpectedError.jsp?lognumber=42").body.contains("<span id=\"lognumber\">42</span>"));
		// The lognumber parameter is HTML-escaped on the unexpected-error page.
		assertTrue(http.get("/unexpectedError.jsp?lognumber=" + Http.encode("<i>1</i>")).body
				.contains("<span id=\"lognumber\">&lt;i&gt;1&lt;/i&gt;</span>"));
	}
}
