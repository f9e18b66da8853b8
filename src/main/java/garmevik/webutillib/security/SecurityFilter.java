package garmevik.webutillib.security;

import garmevik.coreutillib.security.ass.AssToolUtil;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primefaces.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SecurityFilter has following functional responsibilities
 * <ul>
 * <li>To store dynamic content on client side in encrypted format.</li>
 * <li>To invalidate session.</li>
 * <li>To do not allow a page to be displayed inside frame.</li>
 * <li>To block any cross scripting request.</li>
 * </ul>
 * 
 *
 */
public class SecurityFilter implements Filter {
	private static final Logger LOG = LoggerFactory.getLogger(SecurityFilter.class);

	/**
	 * standard name for the Session Cookie
	 */
	private static final String SESSIONID_COOKIE_NAME = "JSESSIONID";

	private static final String LTPA_TOKEN_COOKIE_NAME = "LtpaToken2";

	/**
	 * standard name for the X-Frame-Options Header
	 */
	private static final String X_FRAME_OPTIONS_HEADER = "X-Frame-Options";

	/**
	 * standard name for the Content-Security-Policy Header
	 */
	private static final String FRAME_ANCESTORS_HEADER = "Content-Security-Policy";

	/**
	 * prefix that will be added to all encrypted cookies, so that those cookies
	 * are being recognized as encrypted upon decryption
	 */
	private static final String ENCRYPT_COOKIE_PREFIX = "encr";

	/**
	 * the length of the prefix that is being added
	 * when encrypting a cookie value
	 */
	private static final int ENCRYPT_COOKIE_PREFIX_LENGTH = ENCRYPT_COOKIE_PREFIX.length();

	/**
	 * the encryption scheme used to encrypt the cookie
	 */
	private static final String AES_ENCRYPTION_SCHEME = "AES";

	/**
	 * the key in the settings store of the secret key used to encrypt the cookie
	 */
	private static final String COOKIE_ENCRYPTION_KEY_ASS_KEY = "java_cookie_encryption_key";

	/**
	 * the cipher and key used to encrypt the cookie
	 */
	private static Cipher cipher = null;
	private static SecretKey key = null;

	/**
	 * Unicode format to be used while decode bytes to string and vice versa
	 */
	private static final String UNICODE_FORMAT = "UTF8";

	/**
	 * attribute containing flag if session should be killed
	 */
	private static final String KILL_SESSION_ATTRIBUTE = "_killSession";
	/**
	 * attribute value for KILL_SESSION_ATTRIBUTE requiring to kill the session
	 */
	private static final String KILL_SESSION_VALUE = "Y";

	/**
	 * header used as protocol when running behind a reverse proxy
	 */
	private static final String PROTOCOL_HEADER = "X-Forwarded-Proto";

	/**
	 * String indicating no caching
	 */
	private static final String NO_CACHE_STORE_REVALIDATE = "no-cache, no-store, must-revalidate";

	/**
	 * Header attributes indicating cache control
	 */
	private static final String CACHE_CONTROL = "Cache-Control";

	/**
	 * Header attributes indicating cache control
	 */
	private static final String PRAGMA = "Pragma";

	/**
	 * Header attributes indicating cache control
	 */
	private static final String EXPIRES = "Expires";

	/**
	 * Header attributes indicating cache control
	 */
	private static final String NO_CACHE = "no-cache";

	/**
	 * Prefixes indicating secure scheme
	 */
	private static final String SCHEME_HTTPS = "https";

	private static final String XHTML = ".xhtml";
	private static final String JSP = ".jsp";

	static {
		// Runs once at class load. Any failure becomes an ExceptionInInitializerError and leaves
		// the class unusable. "AES" alone selects the provider's default mode and padding. The key
		// is the UTF-8 bytes of the stored string, so its byte length must be a valid AES key
		// size, or every encrypt and decrypt fails.
		cipher = null;
		key = null;
		try {
			cipher = Cipher.getInstance(AES_ENCRYPTION_SCHEME);
			key = new SecretKeySpec(
					AssToolUtil.getSecureValue(COOKIE_ENCRYPTION_KEY_ASS_KEY).getBytes(UNICODE_FORMAT), AES_ENCRYPTION_SCHEME);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	/**
	 * For each request entering into the application it check whether request is
	 * properly authorized, that is safe cookies are being used, the page is
	 * properly protected against clickjacking and all additional headers
	 * required are being set
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		@SuppressWarnings("unused")
		String ldapId = this.getRemoteUser(httpRequest);
		// Must come before any parameter is read, since the encoding has no effect once the body
		// is parsed.
		httpRequest.setCharacterEncoding(UNICODE_FORMAT);

		// block the requests which wil result in http injection attack
		if (isRequestBlocked(httpRequest, httpResponse)) {
			return;
		}

		// if Do Not Allow From Frames property is set to true then set the headers
		// to not allow from frames
		if (SecurityConfig.getInstance().getSecurityProperties().isDoNotAllowFromFrames()) {
			// Headers are added before the chain runs, because later changes are ignored once a
			// response has been committed downstream.
			doNotAllowFromFrames(httpResponse);
		}

		// if Do Not Cache Resources property is set to true then set the headers to
		// not cache the resources
		if (SecurityConfig.getInstance().getSecurityProperties().isDoNotCacheDynamicPages()) {
			doNotCacheDynamicPages(httpRequest, httpResponse);
		}

		// initialize the XSS cleansing request and response filters
		chain.doFilter(new SecurityRequestWrapper(httpRequest), new SecurityResponseWrapper(httpResponse,
							isRequestSecure(httpRequest)));

		// check whether we need to invalidate the session
		if (httpRequest.getAttribute(KILL_SESSION_ATTRIBUTE) != null && httpRequest.getSession(false) != null) {
			// Runs after the chain so downstream code can request it through
			// invalidateSessionAtEndOfRequest. The getSession(false) check avoids creating a
			// session only to drop it.
			httpRequest.getSession().invalidate();
		}
	}

	private static boolean isRequestSecure(HttpServletRequest httpRequest) {
		// include verification for protocol indicated by reverse proxy
		String protocolHeader = httpRequest.getHeader(PROTOCOL_HEADER);
		// A forwarded protocol header overrides the container's own view. The check lowercases and
		// then looks for a substring, so "HTTPS" and "https,http" both count as secure.
		if (protocolHeader != null) {
			return protocolHeader.toLowerCase().contains(SCHEME_HTTPS);
		}
		return httpRequest.isSecure();
	}

	/**
	 * Method to add headers do by pass from frame/iframe
	 * 
	 * @param httpResponse
	 */
	private static void doNotAllowFromFrames(HttpServletResponse httpResponse) {
		// addHeader appends rather than replaces, so a value also set elsewhere produces a
		// duplicate header.
		httpResponse.addHeader(X_FRAME_OPTIONS_HEADER,
				SecurityConfig.getInstance().getSecurityProperties().getxFrameOptions());
		httpResponse.addHeader(FRAME_ANCESTORS_HEADER,
				SecurityConfig.getInstance().getSecurityProperties().getContentSecurityPolicy());
	}

	/**
	 * Method to set headers to not cache dynamic pages
	 * 
	 * @param httpRequest
	 * @param httpResponse
	 */
	private static void doNotCacheDynamicPages(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		// set the HTTP Headers to disable caching, if not for static content
		String path = httpRequest.getRequestURI();
		// Only paths without a dot, or with .jsp or .xhtml, get no-cache headers, and faces
		// resources never do. For example, "/app/orders" and "/app/home.xhtml" are marked, while
		// "/app/css/site.css" and "/app/javax.faces.resource/x.xhtml" are not.
		if (path != null
				&& (path.indexOf('.') == -1 || path.indexOf(JSP) != -1 || path.indexOf(XHTML) != -1)
				&& !path.contains("javax.faces.resource")) {
			httpResponse.setHeader(CACHE_CONTROL, NO_CACHE_STORE_REVALIDATE);
			httpResponse.setHeader(PRAGMA, NO_CACHE);
			// 0 is the epoch, a date that is always in the past.
			httpResponse.setDateHeader(EXPIRES, 0);
		}
	}

	private static boolean isRequestBlocked(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Since the requests are sanitized while accessing parameter,
		// we do not need specific implementation here
		return false;
	}

	/**
	 * Sets the <code>kill session</code> attribute on the request. This is being
	 * checked on completion of the filter chain, and the session
	 * (if existing) will get invalidated.
	 * 
	 * Use this with care: the session will be lost, and the user will not be able
	 * to do anything on the site until he logs in again.
	 * 
	 * You might need this for security purposes in case of a suspicious request
	 * that is either out of the normal flow of the application, or even malware-
	 * or attack-attempt.
	 * 
	 * @param request
	 *            the servlet request
	 */
	public static void invalidateSessionAtEndOfRequest(ServletRequest request) {
		request.setAttribute(KILL_SESSION_ATTRIBUTE, KILL_SESSION_VALUE);
	}

	/**
	 * Encrypt a Cookie
	 * 
	 * @param cookie
	 *            the cookie to encrypt
	 * @return the encrypted cookie
	 */
	static Cookie encrypt(Cookie cookie) {
		String value;
		// Session and LTPA cookies pass through unchanged. The LTPA name match ignores case; the
		// session one does not.
		if (cookie == null || SESSIONID_COOKIE_NAME.equals(cookie.getName())
				|| LTPA_TOKEN_COOKIE_NAME.equalsIgnoreCase(cookie.getName())) {
			return cookie;
		}
		value = cookie.getValue();
		try {
			byte[] encryptedValue;
			// the shared cipher is not thread-safe
			synchronized (cipher) {
				// Re-initialized inside the lock on every call so each doFinal starts from a clean
				// state.
				cipher.init(Cipher.ENCRYPT_MODE, key);
				encryptedValue = cipher.doFinal(value.getBytes(UNICODE_FORMAT));
			}
			// The prefix marks the value for decrypt, and Base64 without line separators keeps it
			// on one line. On any failure, including a null value, the cookie keeps its plaintext.
			value = ENCRYPT_COOKIE_PREFIX + Base64.encodeToString(encryptedValue,
					false);
		} catch (Exception e) {
			LOG.debug("encryption failed, work further with unencrypted cookie", e);
		}
		cookie.setValue(value);
		return cookie;
	}

	/**
	 * Decrypt a Cookie
	 * 
	 * @param cookie
	 *            the cookie to decrypt
	 * @return the decrypted cookie
	 */
	static Cookie decrypt(Cookie cookie) {
		if (cookie == null) {
			return null;
		}
		String value = cookie.getValue();
		// Values without the prefix are returned unchanged. Any value that starts with the prefix
		// is treated as encrypted.
		if (value != null && value.startsWith(ENCRYPT_COOKIE_PREFIX)) {
			value = value.substring(ENCRYPT_COOKIE_PREFIX_LENGTH);
			try {
				// the shared cipher is not thread-safe
				synchronized (cipher) {
					cipher.init(Cipher.DECRYPT_MODE, key);
					value = new String(cipher.doFinal(Base64.decode(value.getBytes())),
							UNICODE_FORMAT);
				}
			} catch (Exception e) {
				LOG.error("Security Breach, cookie has been modified!!", e);
			}
			// After a failed decrypt the cookie holds the prefix-stripped, still-encrypted text.
			cookie.setValue(value);
		}
		return cookie;
	}

	public String getRemoteUser(HttpServletRequest req) {
		return req.getRemoteUser();
	}

}
