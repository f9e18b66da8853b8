/*
 * Renames the request thread while the filter chain runs. The thread's own name gets the first
 * path segment of the request URL appended to it. The original name is restored in a finally
 * block, even when the chain throws, so a pooled thread does not carry this name into later
 * requests. A non-HTTP request or a null request URL leaves the name unchanged.
 */
package garmevik.webutillib.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet Filter implementation class ThreadTrackerServletFilter
 */
public class ThreadTrackerServletFilter implements Filter {

	private String getApplicationName(final StringBuffer urlBuf) {
		final int indexOfSlashSlash = urlBuf.indexOf("//");
		if (indexOfSlashSlash != -1) {
			final int indexOfSlash = urlBuf.indexOf("/", indexOfSlashSlash + 2);
			if (indexOfSlash != -1) {
				final int indexOfSecondSlash = urlBuf.indexOf("/", indexOfSlash + 1);
				if (indexOfSecondSlash != -1) {
					return urlBuf.substring(indexOfSlash + 1, indexOfSecondSlash);
				}
			}
		}
		return urlBuf.toString();
	}

	/**
	 * 
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		String originName = null;
		String tracingName = null;
		if (request instanceof HttpServletRequest) {
			final HttpServletRequest httpRequest = (HttpServletRequest) request;
			final StringBuffer urlBuf = httpRequest.getRequestURL();
			if (urlBuf != null) {
				originName = Thread.currentThread().getName();
				tracingName = originName + " " + getApplicationName(urlBuf);
			}
		}
		// tracingName is set only together with originName, so whenever trace is true the restore
		// in finally has a non-null name to put back.
		final boolean trace = tracingName != null;
		try {
			if (trace) {
				Thread.currentThread().setName(tracingName);
			}
			chain.doFilter(request, response);
		} finally {
			if (trace) {
				Thread.currentThread().setName(originName);
			}
		}
	}

	/**
	 * @see Filter#destroy()
	 */
	@Override
	public void destroy() {
		// Destroy is not used
	}

	/**
	 * 
	 * @see Filter#init(FilterConfig)
	 */
	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
		// Not used
	}

}
