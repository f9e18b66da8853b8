/*
 * Wraps an incoming servlet request so that parameter values, headers, the query string and
 * cookies read through it pass through validateXSS before the caller sees them. validateXSS reads
 * flags from the shared SecurityConfig properties on every call and uses them to choose what
 * happens. In reject mode any pattern hit throws. In strip mode matches are removed repeatedly
 * until the value is stable. In empty mode a hit blanks the whole value. Reject can run ahead of
 * either of the other two. When neither strip nor empty returns early, a fallback removes '<' and
 * '"' unless the key looks like a password name. Screening happens on each read, so a value read
 * twice is checked twice.
 */
package garmevik.webutillib.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private static final Logger LOG = LoggerFactory.getLogger(SecurityRequestWrapper.class);
	public static final String EMPTY = "";
	public static final String XSS_FOUND_ERROR = "Invalid input, Cross site script not allowed!";
	public static final String XSS_FOUND_STRIP_MSG = "Cross site script found in input, cross site script is been stripped!";
	/**
	 * Replaced with the array from the wrapped request on every getCookies call; that same array,
	 * with its elements decrypted and screened in place, is what the caller receives.
	 */
	private Cookie[] cookies = null;

	/**
	 * Constructor
	 * 
	 * @param servletRequest
	 */
	public SecurityRequestWrapper(HttpServletRequest servletRequest) {
		super(servletRequest);
	}

	/**
	 * Override method for calling strip functions on each parameter values
	 */
	public String[] getParameterValues(String parameter) {
		// A missing parameter yields an empty array rather than null, so getParameterMap and other
		// callers always get an array; each present value is screened separately, and in reject
		// mode one bad value fails the whole call.
		String[] values = super.getParameterValues(parameter);
		if (values == null) {
			return new String[0];
		}
		String[] encodedValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			encodedValues[i] = validateXSS(parameter, values[i]);
		}
		return encodedValues;
	}

	/**
	 * Override method for calling strip function on each parameter values
	 */
	public String getParameter(String parameter) {
		// A missing parameter comes back as null, because validateXSS passes a null value through
		// untouched.
		return validateXSS(parameter, super.getParameter(parameter));
	}

	/**
	 * Override method for calling strip functions on the values of each parameter
	 */
	public Map<String, String[]> getParameterMap() {
		// Rebuilt on every call in the wrapped map's key order, with each array taken from
		// getParameterValues so the values get the same screening; the unmodifiable view stops
		// callers from adding unscreened entries.
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		for (String parameter : super.getParameterMap().keySet()) {
			parameters.put(parameter, getParameterValues(parameter));
		}
		return Collections.unmodifiableMap(parameters);
	}

	/**
	 * Override method for calling strip function on each header
	 */
	public String getHeader(String name) {
		// The header name serves as the key, so the password-name exemption in validateXSS also
		// covers headers whose names contain such words.
		return validateXSS(name, super.getHeader(name));
	}

	/**
	 * Override method for calling strip function on each value of a header
	 */
	public Enumeration<String> getHeaders(String name) {
		List<String> values = new ArrayList<String>();
		// All values are screened into a list before the enumeration is returned, so a rejected
		// value throws here rather than while the caller iterates.
		for (Enumeration<String> headers = super.getHeaders(name); headers.hasMoreElements();) {
			values.add(validateXSS(name, headers.nextElement()));
		}
		return Collections.enumeration(values);
	}

	/**
	 * Override method for calling strip function on uri
	 */
	public String getQueryString() { 
		// The key is null, so the whole query string is screened as one value and the password
		// exemption never applies; in fallback mode a password sent in the query string still
		// loses its '<' and '"' characters.
		return validateXSS(null, super.getQueryString());  
	} 

	/* 
	 * Get back an array of cookies from the (wrapped) superclass. 
	 * For each cookie, decrypt if enabled and call validateXSS. 
	 */  
	public Cookie[] getCookies() {  
		this.cookies = super.getCookies();
		if (cookies != null) { 
			for(int i = 0; i < this.cookies.length; i++) { 
				// Decryption comes before screening so the patterns see the plain cookie value.
				if (SecurityConfig.getInstance().getSecurityProperties().isCookieEncryptDecrypt()) {
					cookies[i] = SecurityFilter.decrypt(cookies[i]);
				}
				// The key is null here as well, so cookie values never get the password exemption.
				cookies[i].setValue(validateXSS(null, cookies[i].getValue())); 
			} 
		}
		return cookies; 
	} 

	/**
	 * Perform the strip operation on parameter. 
	 * 
	 * @param key
	 * @param value
	 * @return the validated value
	 */
	private String validateXSS(String key, String value) {

		// A null value skips all pattern checks and falls through to the final return unchanged.
		if (null != value) {
			if (SecurityConfig.getInstance().getSecurityProperties().isRejectRequest()) {
				// Reject runs before strip or empty, so with both flags on a hit throws and
				// nothing is stripped.
				this.checkAndRejectRequest(value);
			}
			if (SecurityConfig.getInstance().getSecurityProperties().isStripXss()) {
				// strip again until nothing is found, since a removal can join the text around it
				// into a new match
				String stripped = checkAndStripXSS(value);
				// Each pass that changes the value removes at least one character, so the loop
				// ends after at most length plus one passes; equals compares content, not
				// identity.
				while (!stripped.equals(value)) {
					value = stripped;
					stripped = checkAndStripXSS(value);
				}
				return stripped;
			}
			// Reached only when stripXss is false; checkAndReturnEmpty blanks the whole value on
			// any hit.
			if(SecurityConfig.getInstance().getSecurityProperties().isEmptyParameter()) {
				return checkAndReturnEmpty(value);
			}
		}

		// Lower-casing makes the name check case-insensitive: "userPassword" becomes
		// "userpassword", which contains "passw", so its value is kept as sent.
		if (key != null) {
			// don't change the password
			key = key.toLowerCase();
		}

		// Fallback, reached when neither stripXss nor emptyParameter returned early. For a null
		// key, or a key containing none of "passw", "pasw" or "pwd", every '<' and '"' is removed:
		// key "name" with value a<b"c yields abc. The && operators bind tighter than ||, so all
		// three substrings must be absent.
		if (value != null && (key == null || (key.indexOf("passw")==-1) && key.indexOf("pasw")==-1 && key.indexOf("pwd")==-1)) {
			value = value.replaceAll("<", "");
			value = value.replaceAll("\"", "");
		}

		return value;
	}

	/**
	 * Throws an exception if any Pattern found: SecurityException, or a
	 * RuntimeException for the iframe pattern.
	 * 
	 * @param value
	 */
	private void checkAndRejectRequest(String value) {
		
		// Patterns are fetched from the configuration and tested in a fixed order; the first hit
		// logs and throws, so later patterns are not evaluated.
		Pattern pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScript();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternSrcSingleQuote();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternSrcDoubleQuote();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScriptstart();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScriptEnd();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternExpression();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternEvalExpression();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternJavascriptExpression();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternVbscriptExpression();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternOnloadExpression();
		if(pattern.matcher(value).find()){
			LOG.error(XSS_FOUND_ERROR);
			throw new SecurityException(XSS_FOUND_ERROR);
		}
		
		// This last check throws a RuntimeException with no message and logs nothing, so a caller
		// catching only SecurityException will not intercept it.
		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternIframeExpression();
		if(pattern.matcher(value).find()){
			throw new RuntimeException();
		}
	}

	/**
	 * Returns value with each occurrence of a Pattern replaced by EMPTY
	 * 
	 * @param value
	 * @return value with the matched patterns stripped
	 */
	private String checkAndStripXSS(String value) {

		// Each pattern runs on the output of the previous one, so text removed by an early pattern
		// is gone before later ones look; one call can still leave new matches, which is why
		// validateXSS repeats it.
		Pattern pattern;

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScript();
		// find runs before replaceAll, so the warning is logged only when something is actually
		// removed.
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternSrcSingleQuote();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternSrcDoubleQuote();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScriptstart();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScriptEnd();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternEvalExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternJavascriptExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternVbscriptExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternOnloadExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternIframeExpression();
		if(pattern.matcher(value).find()) {
			LOG.warn(XSS_FOUND_STRIP_MSG);
			value = pattern.matcher(value).replaceAll(EMPTY);
		}

		return value;
	}

	/**
	 * Returns Empty value in case Patterns exists Or orginal value as-is if no
	 * pattern exists
	 * 
	 * @param value
	 * @return EMPTY or the original value
	 */
	private String checkAndReturnEmpty(String value) {

		// Stops at the first pattern that hits and returns the empty string, so nothing is partly
		// stripped; a value with no hit comes back as the same string object.
		Pattern pattern;

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScript();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternSrcSingleQuote();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternSrcDoubleQuote();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScriptstart();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternScriptEnd();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternEvalExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternJavascriptExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternVbscriptExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternOnloadExpression();
		if(pattern.matcher(value).find()){
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		pattern = SecurityConfig.getInstance().getSecurityProperties().getPatternIframeExpression();
		if(pattern.matcher(value).find()) {
			LOG.warn(XSS_FOUND_STRIP_MSG);
			return EMPTY;
		}

		return value;
	}
}
