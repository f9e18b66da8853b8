package garmevik.webutillib.help;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;

import java.io.Serializable;
import java.util.Hashtable;

import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-scoped bean that builds help and info site URLs from JNDI entries and the current
 * request.
 */
@Named
@ApplicationScoped
public class HelpBean implements Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(HelpBean.class);

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** page with extention .jsf */
	private static String PAGE_EXTENTION_JSF = ".jsf";
	/** * page with extention .xhtml*/
	private static String PAGE_EXTENTION_XHTML = ".xhtml";

	/** Scheme for http **/
	public static final String SCHEME_HTTP = "http";

	/** The separator for uri scheme specific part. */
	public static final String URI_SCHEME_SEPARATOR = "://";

	/** The separator for the uri scheme relative part. */
	public static final String URI_RELATIVE_SEPARATOR = "/";

	/** naming provider url. */
	private static final String NAMING_PROVIDER = "corbaloc:rir:/NameServiceCellPersistentRoot";

	/** The key name for general help in JNDI. */
	private static final String KEY_JNDI_GENERAL_HELP = "garmevik/infosite";

	/** The key name for general help external in JNDI. */
	private static final String KEY_JNDI_GENERAL_HELP_EXTERNAL = "garmevik/infosite_external";

	/** The key name for helpdesk url in JNDI. */
	private static final String KEY_JNDI_JAVAHELP_HELPDESK_URL_PATH = "garmevik/javahelp_helpdesk_url_path";

	/** The key name for logon url in JNDI. */
	private static final String KEY_JNDI_JAVAHELP_LOGON_URL_PATH = "garmevik/javahelp_logon_url_path";

	/** The key name for program url in JNDI. */
	private static final String KEY_JNDI_JAVAHELP_PROGRAM_URL_PATH = "garmevik/javahelp_program_url_path";

	/** Header present in request to be checked */
	private static final String JAVA_REQUEST_LOCATION_HEADER = "java_request_location_header";

	/** Header values to determine whether application is being accessed internally */
	private static final String JAVA_REQUEST_LOCATION_INTERNAL = "java_request_location_internal";

	/** key used to replace with the value for key {lang} in helpdesk url path */
	private static final String LANG_KEY = "{lang}";
	
	/** key used to replace with the value for key {application} in program url path */
	private static final String APPLICATION_KEY = "{application}";
	
	/**
	 * Gets hold of Naming Context set the provider URL and do lookup.
	 */
	private String performLookup(String key) {
		// Every lookup creates a new InitialContext and closes it; when it fails the result is an
		// empty string, so callers append "" rather than null.
		String generalURL = "";
		try {
			Hashtable<String,String> env = new Hashtable<String,String>();
			env.put(Context.PROVIDER_URL, NAMING_PROVIDER);
			InitialContext ic = new InitialContext(env);
			try {
				generalURL = (String)ic.lookup(key);
			} finally {
				ic.close();
			}
		} catch (NamingException e) {
			LOG.info("[HelpBean] Exception occured during lookup. Key is===>"+key+"====error message===>"+ e.getMessage(), e);
		}
		return generalURL;
	}
	
	/**
	 * Returns information site url.
	 * @return infosite url
	 */
	public String getGeneralInfoURL(final boolean prefixScheme) {
		final StringBuilder result = new StringBuilder();
        String locationHeader = null;
        try {
			// The header name itself is read through AssToolUtil; if that fails, locationHeader
			// stays null and the request counts as external.
			locationHeader = ((HttpServletRequest) FacesContext
					.getCurrentInstance().getExternalContext()
					.getRequest())
					.getHeader(AssToolUtil.getNonSecureValue(JAVA_REQUEST_LOCATION_HEADER));
		} catch (AssException e) {
			LOG.info("[LogonView - getURL] Failed to retrieve location header name present in key : "+JAVA_REQUEST_LOCATION_HEADER, e);
		}
       
       try {
			// The scheme prefix is added only on the internal branch; the external branch ignores
			// prefixScheme.
			if(AssToolUtil.getNonSecureValue(
					JAVA_REQUEST_LOCATION_INTERNAL).equalsIgnoreCase(
							locationHeader)) {
				final FacesContext fc = FacesContext.getCurrentInstance();
				if (prefixScheme) {
					result.append(fc.getExternalContext().getRequestScheme());
					result.append(HelpBean.URI_SCHEME_SEPARATOR);
				}
				result.append(performLookup(KEY_JNDI_GENERAL_HELP));
				result.append(URI_RELATIVE_SEPARATOR);
			}else{
				result.append(performLookup(KEY_JNDI_GENERAL_HELP_EXTERNAL));
				result.append(URI_RELATIVE_SEPARATOR);
			}
		} catch (AssException e) {
			LOG.info("[LogonView - getURL] Failed to retrieve location header 'internal' present in key : "+JAVA_REQUEST_LOCATION_INTERNAL, e);
		} catch (Exception e) {
			LOG.info("[HelpBean] error in getGeneralInfoURL():" + e.getMessage(), e);
		}
      
		return result.toString();
	}
	
	/**
	 * Returns information site url.
	 * @return infosite url
	 */
	public String getGeneralInfoURL(final boolean prefixScheme,HttpServletRequest req) {
				
		final StringBuilder result = new StringBuilder();
        String locationHeader = null;
        try {
			locationHeader = req.getHeader(AssToolUtil.getNonSecureValue(JAVA_REQUEST_LOCATION_HEADER));
		} catch (AssException e) {
			LOG.info("[LogonView - getURL] Failed to retrieve location header name present in key : "+JAVA_REQUEST_LOCATION_HEADER, e);
		}
       
        try {
			if(AssToolUtil.getNonSecureValue(
					JAVA_REQUEST_LOCATION_INTERNAL).equalsIgnoreCase(
							locationHeader)) {
				// FacesContext is still needed for the scheme when prefixScheme is true, even
				// though the header comes from req.
				final FacesContext fc = FacesContext.getCurrentInstance();
				if (prefixScheme) {
					result.append(fc.getExternalContext().getRequestScheme());
					result.append(HelpBean.URI_SCHEME_SEPARATOR);
				}
				result.append(performLookup(KEY_JNDI_GENERAL_HELP));
				result.append(URI_RELATIVE_SEPARATOR);
			}else{
				result.append(performLookup(KEY_JNDI_GENERAL_HELP_EXTERNAL));
				result.append(URI_RELATIVE_SEPARATOR);
			}
		} catch (AssException e) {
			LOG.info("[LogonView - getURL] Failed to retrieve location header 'internal' present in key : "+JAVA_REQUEST_LOCATION_INTERNAL, e);
		} catch (Exception e) {
			LOG.info("[HelpBean] error in getGeneralInfoURL():" + e.getMessage());
		}
      
		return result.toString();
	}
		

	/**
	 * Returns the url for helpdesk.
	 *
	 * @param useProgramLanguage
	 *            the use program language
	 * @return the helpdesk URL
	 */
	public String getHelpdeskURL(final boolean useProgramLanguage) {
		final StringBuilder result = new StringBuilder();
		try {
			final FacesContext fc = FacesContext.getCurrentInstance();
			result.append(getGeneralInfoURL(true));
			String suffix = performLookup(KEY_JNDI_JAVAHELP_HELPDESK_URL_PATH);
			if (useProgramLanguage) {
				// The {lang} placeholder gets the view locale's language in lower case, or the
				// fixed value "any".
				suffix = replace(suffix, LANG_KEY, fc.getViewRoot().getLocale().getLanguage().toLowerCase());
			} else {
				suffix = replace(suffix, LANG_KEY, "any");
			}
			result.append(suffix);
		} catch (Exception e) {
			LOG.info("[HelpBean] error in getHelpdeskURL():" + e.getMessage(), e);
		}

		return result.toString();
	}

	/**
	 * Gets the logon help url.
	 *
	 * @return the logon help url
	 */
	public String getLogonHelpURL(HttpServletRequest req) {
		final StringBuilder result = new StringBuilder();
		try {
			// Passes false, so internal logon help URLs carry no scheme prefix.
			result.append(getGeneralInfoURL(false,req));
			String suffix = performLookup(KEY_JNDI_JAVAHELP_LOGON_URL_PATH);
			suffix = replace(suffix, LANG_KEY, "any");
			result.append(suffix);
		} catch (Exception e) {
			LOG.info("[HelpBean] error in getLogonHelpURL():" + e.getMessage(), e);
		}
		return result.toString();
	}

	/**
	 * Gets the program help url.
	 *
	 * @param language
	 *            the language of this program
	 * @return the program help url
	 */
	public String getProgramHelpURL(final String language) {
		final FacesContext fc = FacesContext.getCurrentInstance();
		// The context name becomes {application}, e.g. "MyApp" becomes "myapp".
		final String programName = fc.getExternalContext().getContextName().toLowerCase();
		final StringBuilder result = new StringBuilder();
		result.append(getGeneralInfoURL(true));
		String suffix = performLookup(KEY_JNDI_JAVAHELP_PROGRAM_URL_PATH);
		suffix = replace(suffix, APPLICATION_KEY, programName);
		suffix = replace(suffix, LANG_KEY, language.toLowerCase());
		result.append(suffix);
		return result.toString();
	}
	
	/**
	 * Gets the program screen help url.
	 *
	 * @param currentPage
	 *            the current page
	 * @param language
	 *            the language
	 * @return the program screen help url
	 */
	public String getProgramScreenHelpURL(final String currentPage, final String language) {
		final String bookmark = getBookmarkFromCurrentPage(currentPage);
		return getProgramFieldHelpURL(bookmark, language);
	}

	/**
	 * Gets the program field help url.
	 *
	 * @param anchorName
	 *            the anchor name
	 * @param language
	 *            the language to use
	 * @return the program field help url
	 */
	public String getProgramFieldHelpURL(final String anchorName, final String language) {
		final StringBuilder result = new StringBuilder();
		try {
			result.append(getProgramHelpURL(language));
			// A blank or null anchor gives the program help URL with no fragment.
			if (anchorName != null && anchorName.trim().length() > 0) {
				result.append('#');
				result.append(anchorName);
			}
		} catch (Exception e) {
			LOG.info("[HelpBean] error in getProgramScreenHelpURL:" + e.getMessage(), e);
		}
		return result.toString();

	}

	/**
	 * Gets the book mark from current page.
	 *
	 * @param currentPage
	 *            the current page
	 * @return the book mark from current page
	 */
	private String getBookmarkFromCurrentPage(final String currentPage) {
		// Drops everything up to and including the first slash and then one known extension, e.g.
		// "/orders/list.xhtml" gives "orders/list".
		String bookmark = "";
		if (currentPage != null && currentPage.indexOf("/") >= 0) {
			bookmark = currentPage.substring(currentPage.indexOf("/") + 1);
			if (bookmark.endsWith(PAGE_EXTENTION_JSF)) {
				bookmark = bookmark.substring(0, bookmark.lastIndexOf(PAGE_EXTENTION_JSF));
			} else if (bookmark.endsWith(PAGE_EXTENTION_XHTML)) {
				bookmark = bookmark.substring(0, bookmark.lastIndexOf(PAGE_EXTENTION_XHTML));
			}
		}
		return bookmark;
	}
	
	/**
	 * Replaces substrings in a string.
	 *
	 * @param string
	 *            the string
	 * @param oldSubstring
	 *            the old substring
	 * @param newSubstring
	 *            the new substring
	 * @return the string
	 */
	private String replace(final String string, final String oldSubstring, final String newSubstring) {
		// A null source string is returned as is, while a null search or replacement string is
		// rejected.
		if (string == null || oldSubstring == null || newSubstring == null) {
			if (string == null) {
				return string;
			} else if (oldSubstring == null) {
				throw new IllegalArgumentException("param oldSubstring is null");
			} else if (newSubstring == null) {
				throw new IllegalArgumentException("param newSubstring is null");
			}
		}
		int posOldSubstr = string.indexOf(oldSubstring);
		if (posOldSubstr == -1) {
			return string;
		}
		final int lengteOldSubstr = oldSubstring.length();
		int posVanaf = 0;
		final StringBuilder res = new StringBuilder();
		// Scans left to right from just past each match, so overlapping occurrences are not
		// replaced, e.g. "aaa" with "aa"→"b" gives "ba".
		while (posOldSubstr > -1) {
			res.append(string.substring(posVanaf, posOldSubstr));
			res.append(newSubstring);
			posVanaf = posOldSubstr + lengteOldSubstr;
			posOldSubstr = string.indexOf(oldSubstring, posVanaf);
		}
		res.append(string.substring(posVanaf));
		return res.toString();
	}

}
