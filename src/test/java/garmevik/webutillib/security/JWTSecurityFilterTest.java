/*
 * Runs JWTSecurityFilter on mock requests that carry a bearer token made by Tokens, and checks its
 * two outcomes. A token signed with the issuer key lets the request through the chain, with the
 * subject and the role claim set as request attributes. A single role becomes a one-element list.
 * A token signed with a fresh random key instead gets status 401 and a JSON error body, and the
 * chain is not called.
 */
package garmevik.webutillib.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class JWTSecurityFilterTest {

	private static HttpServletRequest call(String token, FilterChain chain, HttpServletResponse response)
			throws Exception {
		// A new filter is built and initialised on each call, so nothing carries over between the
		// tokens of one test.
		JWTSecurityFilter filter = new JWTSecurityFilter();
		filter.init(mock(FilterConfig.class));
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getHeader("Authorization")).thenReturn("Bearer " + token);
		filter.doFilter(request, response, chain);
		return request;
	}

	@Test
	public void rolesOfAValidTokenAreSetOnTheRequest() throws Exception {
		FilterChain chain = mock(FilterChain.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		HttpServletRequest request = call(Tokens.sign("reader"), chain, response);
		verify(chain).doFilter(request, response);
		verify(request).setAttribute("subject", "user001");
		verify(request).setAttribute("memberOf", Collections.singletonList("reader"));

		// A role claim given as a list is passed on as the same list of roles.
		request = call(Tokens.sign(Arrays.asList("reader", "writer")), chain, response);
		verify(request).setAttribute("memberOf", Arrays.asList("reader", "writer"));
	}

	@Test
	public void aWronglySignedTokenIsRefused() throws Exception {
		FilterChain chain = mock(FilterChain.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		// The final false makes Tokens sign with a newly generated RSA key, while issuer, audience
		// and the ten-minute expiry stay as in a valid token, so only the signature differs.
		call(Tokens.sign(Tokens.ISSUER, Tokens.AUDIENCE, 10, "reader", false), chain, response);
		verify(response).setStatus(401);
		assertTrue(body.toString(), body.toString().contains("\"error\":\"JWT_PARSE_FAILURE\""));
		// No recorded invocation on the chain mock shows the request did not go on past the
		// filter.
		assertEquals(0, org.mockito.Mockito.mockingDetails(chain).getInvocations().size());
	}
}
