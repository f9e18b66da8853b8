package garmevik.webutillib.session;

import garmevik.coreutillib.system.PromotionLevel;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application uses JSF. JSF AJAX controls are used by the application on virtually every page.
 * Capturing session timeouts is very tricky if you are using AJAX and the session will time out.
 * A plain redirect is not interpreted by the client-side AJAX call, so for AJAX requests
 * on an expired session a JSF partial response with a redirect is returned instead.
 * It's caught in the doFilter method.
 */
public class SessionTimeoutFilter implements Filter {

	/**
	 * If the filter is being destroyed, clean anything up here.
	 */
	public void destroy() {
	}

	/**
	 * This method is called by the container every time a defined resource
	 * (such as a servlet or a JSP) is called on the server.
	 * @param request ServletRequest
	 * @param response ServletResponse
	 * @param chain FilterChain
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		// Verify if the request came from an HTTP client
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			// Not an HTTP client request, pass it along in the chain.
			chain.doFilter(request, response);
			// Returning here keeps the chain from being invoked a second time below.
			return;
		}
		// Cast the generic servlet request to the HTTP servlet request.
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		// Verify that the session control is done for this specific page
		if (!isSessionControlRequiredForThisResource(req)) {
			// Exempt requests skip the expiry check entirely.
			chain.doFilter(request, response);
			return;
		}

		// Check if the current user's session is valid
		if (isSessionInvalid(req)) {
			// 1. Get the instance of the portal url
			String url = null;
			// JSF sets this header to "partial/ajax" on its AJAX requests.
			String facesRequest = req.getHeader("Faces-Request");
			
			if (PromotionLevel.is(PromotionLevel.ontw)) {
				// If the context is development
				// Generate the URL manually because req.getContextPath can be '/'
				url = MessageFormat.format("{0}://{1}:{2,number,####0}{3}/",req.getScheme(),req.getServerName(),req.getServerPort(),req.getContextPath());
			} else if (PromotionLevel.is(PromotionLevel.test) || PromotionLevel.is(PromotionLevel.syst)) {
				// If the context is test or system, prefix the portal host with the promotion level
				url = req.getScheme() + "://" + PromotionLevel.getCurrent().toString().toLowerCase() + "-portal/";
			} else {
				// Otherwise take production portal
				url = req.getScheme() + "://portal/";
			}

			// 2. If the type of request is a fragment one (AJAX request for a file or resource which doesn't exist on the server )
			if (facesRequest != null && facesRequest.equalsIgnoreCase("partial/ajax")) {
				// the case when a page is rendered via javax.faces.PartialViewContext and re-rendered
				// through some ajax component (a4j:commandXXXX) after the session has expired.
				// Therefore, a partial response is written that redirects to the location
				// of a valid page.
				response.setContentType("text/xml");
				// An AJAX caller does not follow a plain HTTP redirect, so the JSF client script
				// is given a partial-response redirect element to navigate with.
				response.setCharacterEncoding("UTF-8");
				PrintWriter pw = response.getWriter();
				pw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				pw.write("<partial-response><redirect url=\"" + url + "\"></redirect></partial-response>");
				pw.flush();
			} else {
				// 3. Redirect the user to 1st page
				resp.sendRedirect(url);
			}
			// Expired sessions never reach the rest of the chain.
			return;
		}
		// if session is valid, continue with chain of events
		chain.doFilter(request, response);
	}

	/**
	 * The init method for this filter.
	 *
	 * @param filterConfig FilterConfig
	 * @throws ServletException
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * Check specific resources for which the session control is not applicable.
	 * Example: the logonpage.
	 * If the current resource corresponds to one of them then the session control should be ignored.
	 *
	 * @param req HttpServletRequest
	 * @return Boolean
	 */
	private boolean isSessionControlRequiredForThisResource(HttpServletRequest req) {
		return !ignoreSessionControlForThisResource(req);
	}

	/**
	 * Check specific resources for which the session control is not applicable.
	 * Example: the logonpage.
	 * If the current resource corresponds to one of them then the session control should be ignored.
	 *
	 * @param req HttpServletRequest
	 * @return Boolean
	 */
	private boolean ignoreSessionControlForThisResource(HttpServletRequest req) {
		// Any one of the three checks exempts the request.
		return isStartup(req) || isLogonPage(req) || isResource(req);
	}

	/**
	 * Check if a resource is requested before the authentication is done successfully.
	 * In that case, the session control should be ignored.
	 *
	 * @param req ServletRequest
	 * @return Boolean
	 */
	private boolean isStartup(HttpServletRequest req) {
		String requestPath = req.getRequestURI();
		String contextPath = req.getContextPath();
		// Matches the context root with or without a trailing slash, ignoring case.
		return requestPath.equalsIgnoreCase(contextPath) || requestPath.equalsIgnoreCase(contextPath + "/");
	}

	/**
	 * Check if the current resource is the logonpage.
	 * If that so than the session control should not be applied at this time.
	 *
	 * @param req ServletRequest
	 * @return Boolean
	 */
	private boolean isLogonPage(HttpServletRequest req) {
		String requestPath = req.getRequestURI();
		// Matches anywhere in the path. The query string is not part of getRequestURI, so a
		// parameter named logon.xhtml does not count.
		return requestPath.indexOf("logon.xhtml") >= 0;
	}

	/**
	 * Check if the current resource is available by javax.faces.resource package
	 * or as a richfaces resource.
	 * If that so than the session control should not be applied at this time.
	 *
	 * @param req ServletRequest
	 * @return Boolean
	 */
	private boolean isResource(HttpServletRequest req) {
		String requestPath = req.getRequestURI();
		String jsfResource = "javax.faces.resource";
		String richfacesResource = "rfRes";

		// Matches either name anywhere after the first character of the path.
		return requestPath.indexOf(jsfResource) > 0 || requestPath.indexOf(richfacesResource) > 0;
	}

	/**
	 * This method verifies if the requested session is expired or not.
	 *
	 * @param request ServletRequest
	 * @return Boolean
	 */
	private boolean isSessionInvalid(HttpServletRequest request) {
		// Only a session id that the client sent and that no longer resolves counts as expired. A
		// request with no session id, such as a first visit, passes.
		return (request.getRequestedSessionId() != null) && !request.isRequestedSessionIdValid();
	}
}
