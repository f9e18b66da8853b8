/*
 * Drives the JSF servlet filter with a mocked chain to check how it reacts to failures, by cause.
 * A ServletException caused by a busy conversation is tried again. A nonexistent conversation or
 * an expired view redirects to index.xhtml. Any other exception, including a ServletException
 * without a cause, redirects to the unexpected-error page with a log number.
 */
package garmevik.webutillib.filter;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import javax.enterprise.context.BusyConversationException;
import javax.enterprise.context.NonexistentConversationException;
import javax.faces.application.ViewExpiredException;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class GeneralFacesServletFilterTest {

	/**
	 * JUnit creates a new instance for each test method, so these mocks start clean every time.
	 */
	private final HttpServletRequest request = mock(HttpServletRequest.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final FilterChain chain = mock(FilterChain.class);

	@Test
	public void aBusyConversationIsTriedAgain() throws Exception {
		// The first call fails with the cause wrapped in a ServletException and the second call
		// succeeds; two chain calls and no redirect show the retry.
		doThrow(new ServletException(new BusyConversationException())).doNothing().when(chain).doFilter(request,
				response);
		new GeneralFacesServletFilter().doFilter(request, response, chain);
		verify(chain, times(2)).doFilter(request, response);
		verify(response, never()).sendRedirect(anyString());
	}

	@Test
	public void lostConversationsAndViewsGoToTheIndex() throws Exception {
		// Two stubbed failures, one used by each filter run below.
		doThrow(new ServletException(new NonexistentConversationException()))
				.doThrow(new ServletException(new ViewExpiredException())).when(chain).doFilter(request, response);
		new GeneralFacesServletFilter().doFilter(request, response, chain);
		new GeneralFacesServletFilter().doFilter(request, response, chain);
		verify(response, times(2)).sendRedirect("index.xhtml");
	}

	@Test
	public void anythingElseGoesToTheUnexpectedErrorPage() throws Exception {
		// An unwrapped runtime exception and a ServletException without a cause; neither leads to
		// the index redirect.
		doThrow(new IllegalStateException("broken")).doThrow(new ServletException("no cause")).when(chain)
				.doFilter(request, response);
		new GeneralFacesServletFilter().doFilter(request, response, chain);
		new GeneralFacesServletFilter().doFilter(request, response, chain);
		// Only the prefix is checked, because the log number differs from run to run.
		verify(response, times(2)).sendRedirect(startsWith("unexpectedError.jsp?lognumber="));
	}
}
