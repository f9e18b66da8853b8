package garmevik.webutillib.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a response so that added cookies are encrypted when configured and are also written as an
 * explicit Set-Cookie header.
 */
public class SecurityResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Stays false with the single-argument constructor, so the Secure attribute is then never
	 * added.
	 */
	private boolean secure = false;
	/**
	 * Constructor
	 * 
	 * @param response
	 */
	public SecurityResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Constructor
	 * 
	 * @param response
	 * @param secure
	 */
	public SecurityResponseWrapper(HttpServletResponse response,boolean secure) {
		super(response);
		setSecure(secure);
	}

	/**
	 * Override cookie add to encrypt cookie
	 */
	@Override
	public void addCookie(Cookie cookie) {

		// Cookies with a null value are neither encrypted nor given the extra header. They pass
		// straight to the wrapped response.
		if (SecurityConfig.getInstance().getSecurityProperties().isCookieEncryptDecrypt() &&
							cookie.getValue() != null) {
			cookie = SecurityFilter.encrypt(cookie);
		}

		/*construct header and expiry time */
		if (cookie.getValue() != null) {
			int maxAge = cookie.getMaxAge();
			String domain = cookie.getDomain();
			String path = cookie.getPath();

			StringBuilder header = new StringBuilder(cookie.getName());
			header.append("=");
			header.append(cookie.getValue());
			header.append("; Expires=");
			header.append(maxAge);
			// set domain for cookie
			if (domain != null) {
				header.append("; Domain=");
				header.append(domain);
			}
			// set path
			if (path != null) {
				header.append("; Path=");
				header.append(path);
			}
			// prevent javascript access and XSS script
			header.append("; HttpOnly");
			//set secure 
			if (isSecure()) {
				header.append("; Secure");
			}
			addHeader("Set-Cookie", header.toString());
			// the cookie below carries the same flags, so the browser keeps them
			cookie.setHttpOnly(true);
			if (isSecure()) {
				cookie.setSecure(true);
			}
		}
		// Runs in every case, after the explicit header, with the possibly encrypted cookie.
		super.addCookie(cookie);
	}
	
	private boolean isSecure() {
		return secure;
	}

	private void setSecure(boolean secure) {
		this.secure = secure;
	}
}
