package garmevik.webutillib.filter;

import garmevik.coreutillib.logging.Stlog;

import java.io.IOException;

import javax.enterprise.context.BusyConversationException;
import javax.enterprise.context.NonexistentConversationException;
import javax.faces.application.ViewExpiredException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * This class is an implementation of the Filter interface. The class used to capture faces exception in a more 
 * generic way.
 * 
 * Declare this Filter in the web.xml as follows:
 * <filter>
 * 		<filter-name>opentoken</filter-name>
 * 		<filter-class>garmevik.webutillib.filter.GeneralFacesServletFilter</filter-class>
 * 		</filter>
 * 
 * 	Map this filter to above filter-name
 *  <filter-mapping>
 * 		<filter-name>opentoken</filter-name>
 * 		<url-pattern>*.xhtml</url-pattern>
 * 	</filter-mapping>
 * 
 * </pre>
 */
public class GeneralFacesServletFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(GeneralFacesServletFilter.class);

    /**
     * Logs the full stack trace and redirects to the unexpected error page with the log number.
     */
    private void handleUnexpectedThrowable(ServletResponse response, Throwable t) throws IOException {
        
        // Called with null whenever nothing needs reporting, so no redirect happens then.
        if (t != null) {
            LOG.error(t.toString(), t);
            final Long lastId = Stlog.getLogNumber();
            ((HttpServletResponse) response).sendRedirect("unexpectedError.jsp?lognumber=" + lastId);
        }
    }

    /**
     * This holds the following for the request :
     * 
     * <pre>
     * - request start time
     * </pre>
     */
    private final static ThreadLocal<Long> requestStartTime = new ThreadLocal<Long>();

    /**
     * Passes the request down the chain. A busy conversation is retried for up to 15 seconds, an expired
     * conversation or view redirects to the index page, anything else goes to the unexpected error page.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        boolean cleanup = false;
        Throwable unexpected = null;

        // Runs the chain; a ServletException is examined by its direct cause, and any other
        // throwable is logged and redirected as unexpected.
        try {
            chain.doFilter(request, response);
        }
        catch (ServletException se) {
            // The first failing attempt of a request records its start time in the thread-local,
            // and only that attempt clears it again, so retries share one 15 second budget.
            final long currentTime = System.currentTimeMillis();
            Long startTime = requestStartTime.get();
            if (startTime == null) { // first attempt of this request
                cleanup = true;
                startTime = new Long(currentTime);
                requestStartTime.set(startTime);
            }
            LOG.debug("catching ServletException");
            unexpected = se; // handled as unexpected unless the cause is recognized

            final Throwable cause = se.getCause();
            if (cause != null) {
                if (cause instanceof BusyConversationException) {
                    LOG.debug("BusyConversationException[cause]: sleeping two seconds and trying again");
                    unexpected = null;
                    LOG.debug("15 seconds timeout");
                    // With a 2 second sleep per retry, a busy conversation gets up to about 8
                    // retries (0, 2, ... 14 seconds elapsed) before the cause is reported as
                    // unexpected.
                    if (currentTime - startTime.longValue() < 15000) {
                        try {
                            // An interrupt during the sleep is swallowed and the retry goes ahead
                            // at once.
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException ie) {
                        }
                        LOG.debug("Trying again");
                        // The retry is recursive on the same thread, so nested calls find the
                        // start time already set and leave cleanup to the outermost call.
                        doFilter(request, response, chain);
                    }
                    else {
                        LOG.debug("Gave up trying");
                        unexpected = cause;
                    }
                }
                else if (cause instanceof NonexistentConversationException) {
                    // A conversation that no longer exists cannot be resumed, so the user is sent
                    // back to the index page instead of the error page.
                    unexpected = null;
                    LOG.debug("NonexistentConversationException[cause]: redirect to index.xhtml");
                    ((HttpServletResponse) response).sendRedirect("index.xhtml");
                }
                else if (cause instanceof ViewExpiredException) {
                    unexpected = null;
                    ((HttpServletResponse) response).sendRedirect("index.xhtml");
                }
            }
        }
        catch (Throwable t) {
            // all exceptions that are no instance of ServletException will land here
            unexpected = t;
        }
        finally {
            // Clears the thread-local so a pooled thread does not carry this request's start time
            // into the next request.
            if (cleanup) {
                requestStartTime.remove();
            }
        }
        // Does nothing when unexpected is null, which is the case after success, a handled cause
        // or a successful retry.
        handleUnexpectedThrowable(response, unexpected);
    }

    public void destroy() {
    }

    /**
     * Init method for this filter
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
