/*
 * Checks that the thread tracker filter adds the application name from the request URL to the
 * thread's name while the chain runs. It also checks that the original name comes back afterwards,
 * including when the chain throws.
 */
package garmevik.webutillib.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ThreadTrackerServletFilterTest {

	@Test
	public void threadNameCarriesTheApplicationDuringTheRequestOnly() throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The thread name is expected to gain " webutillib", the first path segment of this URL.
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/webutillib/index.xhtml"));
		HttpServletResponse response = mock(HttpServletResponse.class);
		String name = Thread.currentThread().getName();
		// A one-element array, so the lambda can record the name it sees inside the chain.
		String[] during = new String[1];

		new ThreadTrackerServletFilter().doFilter(request, response,
				(req, res) -> during[0] = Thread.currentThread().getName());
		assertEquals(name + " webutillib", during[0]);
		assertEquals(name, Thread.currentThread().getName());

		try {
			new ThreadTrackerServletFilter().doFilter(request, response, (req, res) -> {
				throw new ServletException("broken");
			});
			// Reached only if the filter did not pass the exception on.
			fail();
		} catch (ServletException expected) {
			assertEquals(name, Thread.currentThread().getName());
		}
	}
}
