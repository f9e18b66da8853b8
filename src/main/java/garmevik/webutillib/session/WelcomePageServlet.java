package garmevik.webutillib.session;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;
import garmevik.coreutillib.system.PromotionLevel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class WelcomePageServlet
 * 
 * This is the class that routes the user to the correct first page - the
 * technical user logging in via a store/fs/ds server is redirected to the
 * /logon servlet of this context - user logging in via any other route will
 * get the index.xhtml page
 */
@WebServlet(name = "welcome", urlPatterns = { "/welcome" })
public class WelcomePageServlet extends HttpServlet {
	/** Generated SUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LogManager.getLogger(WelcomePageServlet.class);
	/**
	 * First part of the IP address of a FS or DS server
	 */
	private static final int STORE_IP_FIRST_PART = 10;
	/**
	 * Min range for the second part of the IP address of server
	 */
	private static final int STORE_IP_MIN_RANGE = 0;
	/**
	 * Max range for the second part of the IP address of server
	 */
	private static final int STORE_IP_MAX_RANGE = 96;
	/**
	 * Location cookie name
	 */
	private static final String LOCATION_COOKIE_NAME = "location_id";
	/**
	 * Last part of IP address of a FS or DS server
	 */
	private static final String STORE_IP_SERVER_END_PART = ".221";
	/**
	 * Page forwarded to for all users that are not redirected to the logon
	 */
	private static final String INDEX_PAGE = "index.xhtml";
	/**
	 * LDAP admin technical user attribute
	 */
	private static final String LDAP_ADMIN_TECHJAID_ASS_KEY = "java_admin_techjaid_passwd";
	/**
	 * Separator characters used to separate LDAP admin technical userID from
	 * password
	 */
	private static final char LDAP_ADMIN_SEPARATOR_CHAR = ' ';
	/**
	 * String for ","
	 */
	private static final String COMMA = ",";

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// GET is routed through the same logic as POST, so both methods reach the same page.
		doPost(req, resp);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Null when the container has not authenticated the request. The else branch below then
		// sends the caller to the logon servlet.
		final String remoteUser = req.getRemoteUser();
		try {
			// Both lookups run before the promotion level is checked. A failing secure value
			// lookup therefore ends the request even in ontw.
			final boolean isStore = isStore(req);
			final String technicalUserId = getTechnicalUserFromAss();
			// In ontw every request goes to the index page, whoever the user is and wherever they
			// come from.
			if (PromotionLevel.is(PromotionLevel.ontw)) {
				req.getRequestDispatcher(INDEX_PAGE).forward(req, resp);
			} else if (remoteUser != null && (!(technicalUserId.equalsIgnoreCase(remoteUser)) || (!isStore))) {
				req.getRequestDispatcher(INDEX_PAGE).forward(req, resp);
			}
			// Technical user in a store (or no user): redirect to the logon servlet
			else {
				// The ####0 pattern prints the port with no grouping separator, e.g. 8080 rather
				// than 8,080. The URL is absolute and built from the scheme, host and port of this
				// request.
				final String logonUrl = MessageFormat.format("{0}://{1}:{2,number,####0}{3}/logon", req.getScheme(), req.getServerName(), req.getServerPort(),
						req.getContextPath());
				resp.sendRedirect(logonUrl);
			}
		} catch (AssException asse) {
			LOGGER.error("Error while retrieving ASS value...", asse);
			throw new ServletException(asse);
		} catch (Exception e) {
			// Any other failure, including runtime ones, is logged and rethrown wrapped, so the
			// request never falls through silently.
			LOGGER.error(e);
			throw new ServletException(e);
		}
	}

	/**
	 * 
	 * @return TechnicalUser from Ass
	 * @throws AssException
	 */
	private final String getTechnicalUserFromAss() throws AssException {
		final String assValue = AssToolUtil.getSecureValue(LDAP_ADMIN_TECHJAID_ASS_KEY);
		// The stored value holds the user id and password separated by a space, and only the part
		// before the first space is returned. For "abc def" this yields "abc". A null value, a
		// value with no space, or a value starting with a space comes back whole.
		if (assValue != null && assValue.indexOf(LDAP_ADMIN_SEPARATOR_CHAR) > 0) {
			return assValue.substring(0, assValue.indexOf(LDAP_ADMIN_SEPARATOR_CHAR));
		} else {
			return assValue;
		}
	}

	/**
	 * Checking if the server / client is valid
	 * 
	 * @param httpServletRequest
	 *            HttpServletRequest
	 * @return boolean
	 * @throws Exception
	 */
	private boolean isStore(final HttpServletRequest httpServletRequest) throws Exception {
		// The cookie alone makes the request count as a store, with no IP or DNS check. The name
		// is matched ignoring case.
		if (hasLocationCookie(httpServletRequest)) {
			return true;
		} else if (isValidStoreIpRange(httpServletRequest)) {
			// We have valid IP address, check the host name
			try {
				// The reverse lookup is of the derived server address, not of the client. When no
				// name resolves, getHostName returns the address text, which matches neither
				// prefix.
				final String fullHostName = InetAddress.getByName(getServerIp(httpServletRequest)).getHostName();
				final String storeDnsPrefixes = "fs" + COMMA + "ds";
				final String[] storeDnsPrefixesArr = storeDnsPrefixes.split(COMMA);
				for (String storeDnsPrefix : storeDnsPrefixesArr) {
					// The prefix match is case-sensitive.
					if (fullHostName.startsWith(storeDnsPrefix)) {
						return true;
					}
				}
				return false;
			} catch (UnknownHostException e) {
				return false;
			} catch (StringIndexOutOfBoundsException be) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Checking the Location_id cookie from the request
	 * 
	 * @param httpServletRequest
	 *            HttpServletRequest
	 * @return true if has location cookie, false otherwise
	 */
	private boolean hasLocationCookie(final HttpServletRequest httpServletRequest) {
		boolean hasLocationCookie = false;
		final Cookie[] cookies = httpServletRequest.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equalsIgnoreCase(LOCATION_COOKIE_NAME)) {
					hasLocationCookie = true;
					break;
				}
			}
		}
		return hasLocationCookie;
	}

	/**
	 * Method used to check the valid location - verifies the client has an
	 * ip adress in the valid store style 10.[0-96].[y].[z]
	 * 
	 * @param httpServletRequest
	 *            http servlet request
	 * @return boolean flag regarding the store server IP address
	 * @throws Exception
	 */
	private boolean isValidStoreIpRange(final HttpServletRequest httpServletRequest) throws Exception {
		final int jumpLength = 2;

		String locationIp = getClientHostIpWS(httpServletRequest);
		boolean validRange = false;
		// Only the first two octets are examined. The second counts only when the first is 10, and
		// 0 to 96 is inclusive, so 10.96.x.x passes and 10.97.x.x fails.
		for (int i = 0; i < jumpLength; i++) {
			int ipPart;
			try {
				// An address without a dot (e.g. IPv6) makes substring throw, which means not a
				// store.
				ipPart = Integer.parseInt(locationIp.substring(0, locationIp.indexOf('.')));
			} catch (StringIndexOutOfBoundsException be) {
				return false;
			}
			if (i == 0 && ipPart == STORE_IP_FIRST_PART) {
				validRange = true;
			}
			if (i == 1 && validRange) {
				if (ipPart >= STORE_IP_MIN_RANGE && ipPart <= STORE_IP_MAX_RANGE) {
					validRange = true;
				} else {
					validRange = false;
				}
			}
			locationIp = locationIp.substring(locationIp.indexOf('.') + 1);
		}
		return validRange;
	}

	/**
	 * Method used to detect server ip on which we connect for requesting the
	 * lan topology
	 * 
	 * @param httpServletRequest
	 *            http servlet request
	 * @return server ip
	 */
	private String getServerIp(final HttpServletRequest httpServletRequest) {
		String clientIp = getClientHostIpWS(httpServletRequest);
		final StringBuffer serverIp = new StringBuffer();
		for (int i = 0; i < 2; i++) {
			serverIp.append(clientIp.substring(0, clientIp.indexOf('.')));
			serverIp.append('.');
			clientIp = clientIp.substring(clientIp.indexOf('.') + 1);
		}
		final int serverLanNumber = (Integer.parseInt(clientIp.substring(0, clientIp.indexOf('.'))) / 8) * 8 + 1;
		serverIp.append(serverLanNumber);
		serverIp.append(STORE_IP_SERVER_END_PART);
		return serverIp.toString();
	}

	/**
	 * Client host address
	 * 
	 * @param httpServletRequest
	 *            HttpServletRequest
	 * @return client IP address
	 */
	private String getClientHostIpWS(final HttpServletRequest httpServletRequest) {
		return httpServletRequest.getRemoteAddr();
	}

}
