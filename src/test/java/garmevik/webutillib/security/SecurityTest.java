/*
 * Tests the security settings and the wrappers and filter that apply them to requests and
 * responses. start mimics container start-up: AppServletContextListener reads
 * /WEB-INF/security.properties from a mock ServletContext, and the tests read the loaded values
 * through SecurityConfig.getInstance(). Each test therefore calls start before it builds a wrapper
 * or a filter. SecurityRequestWrapper cleans parameters, headers, query strings and cookie values
 * according to the block mode. Cookies leaving through SecurityFilter or SecurityResponseWrapper
 * are flagged HttpOnly, and Secure where that applies, and SecurityFilter also encrypts them when
 * that setting is on.
 */
package garmevik.webutillib.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import garmevik.webutillib.listener.AppServletContextListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SecurityTest {

	/** Starts the application as the container does, with these security settings. */
	static void start(String settings) {
		ServletContext context = mock(ServletContext.class);
		// The settings text becomes ISO-8859-1 bytes, the encoding java.util.Properties assumes
		// when it loads from a stream.
		when(context.getResourceAsStream("/WEB-INF/security.properties"))
				.thenReturn(new ByteArrayInputStream(settings.getBytes(StandardCharsets.ISO_8859_1)));
		new AppServletContextListener().contextInitialized(new ServletContextEvent(context));
	}

	private static SecurityProperties settings() {
		return SecurityConfig.getInstance().getSecurityProperties();
	}

	/** Runs the task and returns what it logged. */
	private static String logged(Runnable task) {
		// System.err points at a buffer only while the task runs and is restored in finally, so a
		// failing task does not leave later error output captured.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			task.run();
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	private static String parameter(String mode, String key, String value) {
		// Starts the application afresh in the given block mode, then returns what the request
		// wrapper reports for one parameter.
		start("garmevik.security.block.mode=" + mode);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter(key)).thenReturn(value);
		return new SecurityRequestWrapper(request).getParameter(key);
	}

	@Test
	public void settingsLoadAtStart() {
		// Every setting the assertions read is given, plus an unknown key that must not stop the
		// start.
		start("garmevik.security.doNotAllowFromFrames=true\ngarmevik.security.xFrameOptions=DENY\n"
				+ "garmevik.security.contentSecurityPolicy=frame-ancestors 'none'\n"
				+ "garmevik.security.doNotCacheDynamicPages=true\ngarmevik.security.cookieEncryptDecrypt=true\n"
				+ "garmevik.security.block.mode=2\ngarmevik.security.allowTechnicalUserAccess=true\n"
				+ "garmevik.security.welcomePage=welcome\ngarmevik.security.requestRateThrottle.hits=10\n"
				+ "garmevik.security.requestRateThrottle.period=60\ngarmevik.security.unknown=x\n");
		SecurityProperties settings = settings();
		assertTrue(settings.isDoNotAllowFromFrames());
		assertEquals("DENY", settings.getxFrameOptions());
		assertEquals("frame-ancestors 'none'", settings.getContentSecurityPolicy());
		assertTrue(settings.isDoNotCacheDynamicPages());
		assertTrue(settings.isCookieEncryptDecrypt());
		// Block mode 2 turns on the empty-parameter flag alone, and the strip and reject flags
		// stay off.
		assertEquals("2", settings.getBlockMode());
		assertTrue(settings.isEmptyParameter());
		assertFalse(settings.isStripXss() || settings.isRejectRequest());
		assertTrue(settings.isAllowTechnicalUserAccess());
		assertEquals("welcome", settings.getWelcomePage());
		// Numeric settings come back as Integer values parsed from the text; a non-number fails
		// the start, as a later test shows.
		assertEquals(Integer.valueOf(10), settings.getNumberOfhits());
		assertEquals(Integer.valueOf(60), settings.getPeriod());
	}

	@Test
	public void invalidBlockModeIsLoggedAndOnlyStripsTags() {
		// An unknown mode is logged and leaves all three mode flags off. Values still lose their <
		// and " characters, so <a "b" becomes a b.
		String log = logged(() -> start("garmevik.security.block.mode=7"));
		assertTrue(log, log.contains("Invalid security configuration found"));
		assertFalse(settings().isRejectRequest() || settings().isStripXss() || settings().isEmptyParameter());
		assertEquals("a b", parameter("7", "name", "<a \"b\""));
	}

	@Test
	public void aMissingOrBrokenSettingsFileStopsTheStart() {
		try {
			// A context that returns no settings file must make start-up fail with
			// IllegalStateException, and so must a throttle count that is not a number.
			new AppServletContextListener().contextInitialized(new ServletContextEvent(mock(ServletContext.class)));
			fail("no settings file");
		} catch (IllegalStateException expected) {
			// expected
		}
		try {
			start("garmevik.security.requestRateThrottle.hits=many");
			fail("a number that is not one");
		} catch (IllegalStateException expected) {
			// expected
		}
	}

	@Test
	public void blockModeZeroRejects() {
		try {
			// Mode 0 refuses a value holding a script element with SecurityException, while an
			// iframe tag gives a RuntimeException of exactly that class.
			parameter("0", "name", "<script>alert(1)</script>");
			fail();
		} catch (SecurityException expected) {
			// expected
		}
		try {
			parameter("0", "name", "<iframe>");
			fail();
		} catch (SecurityException wrong) {
			fail("the iframe pattern throws a plain RuntimeException");
		} catch (RuntimeException expected) {
			assertEquals(RuntimeException.class, expected.getClass());
		}
		// A value with no pattern in it passes but still loses < and ", so a<b"c becomes abc.
		// Parameters with these three password-like names keep every character.
		assertEquals("abc", parameter("0", "name", "a<b\"c"));
		assertEquals("a<b\"c", parameter("0", "userPassword", "a<b\"c"));
		assertEquals("a<b\"c", parameter("0", "PASWOORD", "a<b\"c"));
		assertEquals("a<b\"c", parameter("0", "pwd2", "a<b\"c"));
	}

	@Test
	public void blockModeOneStripsThePatterns() {
		// Mode 1 cuts matched patterns out and keeps the remainder, so a whole script element
		// leaves an empty string. Unlike modes 0 and 7, a lone < survives. The expected values
		// show that a match can take text before the pattern (keep eval(1) rest leaves " rest")
		// and can span a line break (src= with javascript: on the next line).
		assertEquals(" rest", parameter("1", "name", "keep eval(1) rest"));
		assertEquals("", parameter("1", "name", "<script>alert(1)</script>"));
		assertEquals("a<b", parameter("1", "name", "a<b"));
		assertEquals("internal", parameter("1", "name", "src=\"x\"internal"));
		assertEquals("", parameter("1", "name", "src=\njavascript:'x'"));
	}

	@Test
	public void blockModeTwoEmptiesTheValue() {
		// Mode 2 replaces a whole value with an empty string as soon as a pattern is found, and
		// leaves clean values as they are.
		assertEquals("", parameter("2", "name", "keep eval(1) rest"));
		assertEquals("plain", parameter("2", "name", "plain"));
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getHeader("h")).thenReturn("javascript:x");
		when(request.getQueryString()).thenReturn("a=<script>x</script>");
		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("c", "vbscript:x") });
		when(request.getParameterValues("p")).thenReturn(new String[] { "ok", "onload=x" });
		when(request.getParameterMap()).thenReturn(Collections.singletonMap("p", new String[] { "ok", "onload=x" }));
		when(request.getHeaders("h")).thenReturn(Collections.enumeration(Arrays.asList("ok", "javascript:x")));
		// The same mode 2 rule must hold for each way the request is read here: a single header,
		// the header list, the parameter map, the value arrays element by element, the query
		// string and cookie values.
		SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
		assertEquals("", wrapper.getHeader("h"));
		assertEquals(Arrays.asList("ok", ""), Collections.list(wrapper.getHeaders("h")));
		assertEquals(Arrays.asList("ok", ""), Arrays.asList(wrapper.getParameterMap().get("p")));
		assertEquals("", wrapper.getQueryString());
		assertEquals("", wrapper.getCookies()[0].getValue());
		assertEquals("ok", wrapper.getParameterValues("p")[0]);
		assertEquals("", wrapper.getParameterValues("p")[1]);
	}

	/** A request whose attributes are kept, as the container keeps them. */
	private static HttpServletRequest request() {
		// setAttribute and getAttribute share one map, so anything the filter or
		// invalidateSessionAtEndOfRequest stores on the request can be read back later in the same
		// call.
		HttpServletRequest request = mock(HttpServletRequest.class);
		Map<String, Object> attributes = new HashMap<>();
		doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(request)
				.setAttribute(anyString(), any());
		when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
		when(request.getRequestURI()).thenReturn("/webutillib/index.xhtml");
		return request;
	}

	@Test
	public void cookiesAreEncryptedOnTheWayOutAndDecryptedOnTheWayIn() throws Exception {
		start("garmevik.security.cookieEncryptDecrypt=true\ngarmevik.security.block.mode=1");
		HttpServletRequest request = request();
		// The forwarded protocol is https, and the Set-Cookie header checked below must then end
		// with Secure.
		when(request.getHeader("X-Forwarded-Proto")).thenReturn("https");
		HttpServletResponse response = mock(HttpServletResponse.class);
		// A 60-character value, the one cookie expected to leave encrypted; the other two cookies
		// keep their plain values.
		String store = "123456789012345678901234567890123456789012345678901234567890";
		new SecurityFilter().doFilter(request, response, (req, res) -> {
			((HttpServletResponse) res).addCookie(new Cookie("location_id", store));
			((HttpServletResponse) res).addCookie(new Cookie("JSESSIONID", "plain1"));
			((HttpServletResponse) res).addCookie(new Cookie("LtpaToken2", "plain2"));
		});
		ArgumentCaptor<String> headers = ArgumentCaptor.forClass(String.class);
		// Each cookie leaves twice, once as a raw Set-Cookie header and once through addCookie,
		// three times each in the order added.
		verify(response, org.mockito.Mockito.times(3)).addHeader(eq("Set-Cookie"), headers.capture());
		String location = headers.getAllValues().get(0);
		// The encrypted value starts with encr and holds no line break, which in a header would
		// end the header line.
		assertTrue(location, location.startsWith("location_id=encr") && !location.contains("\n"));
		assertTrue(location, location.endsWith("; HttpOnly; Secure"));
		ArgumentCaptor<Cookie> cookies = ArgumentCaptor.forClass(Cookie.class);
		verify(response, org.mockito.Mockito.times(3)).addCookie(cookies.capture());
		assertTrue(cookies.getAllValues().get(0).isHttpOnly() && cookies.getAllValues().get(0).getSecure());
		assertTrue(headers.getAllValues().get(1).startsWith("JSESSIONID=plain1;"));
		assertTrue(headers.getAllValues().get(2).startsWith("LtpaToken2=plain2;"));

		// The text between the name and the first ; is sent back as a request cookie, and the
		// request wrapper must decrypt it to the original 60 characters.
		String encrypted = location.substring("location_id=".length(), location.indexOf(';'));
		HttpServletRequest next = mock(HttpServletRequest.class);
		when(next.getCookies()).thenReturn(new Cookie[] { new Cookie("location_id", encrypted) });
		assertEquals(store, new SecurityRequestWrapper(next).getCookies()[0].getValue());

		HttpServletResponse plain = mock(HttpServletResponse.class);
		// With false as its second argument, the response wrapper still marks the cookie HttpOnly,
		// but not Secure, both in the header and on the Cookie object.
		new SecurityResponseWrapper(plain, false).addCookie(new Cookie("c", "v"));
		ArgumentCaptor<String> header = ArgumentCaptor.forClass(String.class);
		verify(plain).addHeader(eq("Set-Cookie"), header.capture());
		assertFalse(header.getValue(), header.getValue().contains("Secure"));
		verify(plain).addCookie(cookies.capture());
		assertTrue(cookies.getValue().isHttpOnly() && !cookies.getValue().getSecure());
	}

	@Test
	public void aTamperedCookieIsLoggedAsABreach() {
		start("garmevik.security.cookieEncryptDecrypt=true\ngarmevik.security.block.mode=1");
		HttpServletRequest request = mock(HttpServletRequest.class);
		// A value with the encr prefix that fails to decrypt is logged as a breach on System.err,
		// and reading the cookies does not throw.
		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("f_languageKey", "encrAAAAAAAA") });
		String log = logged(() -> new SecurityRequestWrapper(request).getCookies());
		assertTrue(log, log.contains("Security Breach, cookie has been modified"));
	}

	@Test
	public void theSessionEndsAfterTheChainWhenAskedTo() throws Exception {
		start("garmevik.security.block.mode=1");
		HttpServletRequest request = request();
		HttpSession session = mock(HttpSession.class);
		when(request.getSession(false)).thenReturn(session);
		when(request.getSession()).thenReturn(session);
		List<String> seen = new ArrayList<>();
		new SecurityFilter().doFilter(request, mock(HttpServletResponse.class), (req, res) -> {
			// invalidateSessionAtEndOfRequest only marks the request: the verify inside the chain
			// shows the session still alive, and it is invalidated once, after the chain returns.
			SecurityFilter.invalidateSessionAtEndOfRequest(req);
			verify(session, never()).invalidate();
			seen.add("chain");
		});
		// A size of 1 shows the chain really ran, so the verify inside it was reached.
		assertEquals(1, seen.size());
		verify(session).invalidate();

		// A request whose chain never asks for the end of the session keeps it.
		HttpServletRequest other = request();
		HttpSession kept = mock(HttpSession.class);
		when(other.getSession(false)).thenReturn(kept);
		new SecurityFilter().doFilter(other, mock(HttpServletResponse.class), (req, res) -> {
		});
		verify(kept, never()).invalidate();
	}
}
