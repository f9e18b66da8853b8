package garmevik.webutillib.session;

import garmevik.coreutillib.system.PromotionLevel;
import garmevik.coreutillib.util.LocationUtil;
import garmevik.coreutillib.util.LogonUtil;
import garmevik.webutillib.locale.LocaleView;
import garmevik.webutillib.util.MessageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <strong>SessionContext</strong> bean is to temporarily set the location or language.
 * <p>
 * With the location you tell the application whether the users works from the central
 * and from which store he works. With the language you set the language in which the application
 * must be shown.
 * </p>
 * <p>&nbsp;</p>
 * <p>
 * The location is kept in a cookie, so that the same location is used
 * if the user closes the browser/session and reopens it.
 * That is why the "switchLocation" method will use a cookie.
 * </p>
 */
@SessionScoped
@Named
public class SessionContext implements Serializable {
	
	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * To set the location to the central in order to connect to the central server
	 */
	public static final String CONSTANT_CENTRAL = "central";
	
	/**
	 * To set the location to a store in order to connect to store server.
	 * <p>The store number has to be set too.</p>
	 */
	public static final String CONSTANT_STORE = "store";
	
	/** The default logger object */
	private final static Logger LOG = LoggerFactory.getLogger(SessionContext.class);
	
	/**
	 * The name of the cookie where the store number will be located.
	 */
	public final static String LOCATION_COOKIE_NAME = "location_id";
	
	/**
	 * The code of the currently selected language in the form.
	 */
	private String language;

	/**
	 * Where we work on the level which server we'll consult<br>
	 * Can be {@link #CONSTANT_CENTRAL central} or {@link #CONSTANT_STORE store}
	 */
	private String location;
	
	/**
	 * Store number if the location is a store
	 */
	private String storeNumber;
	
	/**
	 * Map of supported languages: the translated language name mapped to the
	 * upper case language code (e.g. NL, FR).
	 * This map is initialized in the prepare method<br>
	 * <i>The annotation transient excludes the variable from serialization</i>
	 */
	private transient Map<String, Object> supportedLanguagesMap;
	
	/**
	 * The object to switch the language
	 */
	@Inject
	LocaleView localeView;
	
	/**
	 * The supported languages that can be selected by the user
	 * @return map of the translated language names to the upper case language codes
	 */
	public Map<String, Object> getSupportedLanguagesMap() {
		// Null until prepare has run, and null again after the session is deserialized, since the
		// field is transient.
		return supportedLanguagesMap;
	}

	/**
	 * Reads the cookies of the current faces request, so the bean can only be created while a
	 * FacesContext is active.
	 */
	public SessionContext(){
		LocationUtil locationUtil = new LocationUtil();
		Cookie storeIdCookie = (Cookie) FacesContext.getCurrentInstance().getExternalContext().getRequestCookieMap().get(LOCATION_COOKIE_NAME);
		try {
			// On a store server an existing location cookie wins over the server's own store id.
			// Without the cookie, the server's id is used and written into a new cookie. Any
			// exception falls back to central and is logged only at debug level.
			if(locationUtil.isStore()){
				// Check cookie
				if( storeIdCookie == null ){	
					location = CONSTANT_STORE;
					storeNumber = locationUtil.getStoreId();
					FacesContext.getCurrentInstance().getExternalContext().addResponseCookie(LOCATION_COOKIE_NAME, storeNumber, cookieProperties());
				}else{
					location = CONSTANT_STORE;
					storeNumber = storeIdCookie.getValue();
				}
			}else{
				location = CONSTANT_CENTRAL;
			}
		} catch (Exception e) {
			LOG.debug(e.getMessage(), e);
			location = CONSTANT_CENTRAL;
		}
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getStoreNumber() {
		return storeNumber;
	}

	public void setStoreNumber(String storeNumber) {
		this.storeNumber = storeNumber;
	}

	/**
	 * 
	 * Called to prepare the view to display the content of the session.
	 * 
	 * @return a URL containing the navigation instruction
	 */
	public String prepare() {
		// Insertion order keeps the languages in the order the application lists its supported
		// locales. Keys are translated names and values are upper-case codes; for example, locale
		// "nl" gives the value "NL". Two locales with the same translated name keep only the later
		// one.
		supportedLanguagesMap = new LinkedHashMap<String, Object>();
		// Construct the map with possible languages
		for (Iterator<Locale> itr = FacesContext.getCurrentInstance().getApplication().getSupportedLocales(); itr.hasNext();) {
			final Locale locale = itr.next();
			supportedLanguagesMap.put(MessageUtil.getMessage(locale.getLanguage().toUpperCase(),
					"garmevik.webutillib.messages",null), locale.getLanguage().toUpperCase());
		}
		// Upper-cased to match the values of the language map.
		language = localeView.getLocale().toUpperCase();
		// The faces-redirect flag makes JSF answer with a redirect instead of rendering the view
		// in this response.
		return "/sessionContext?faces-redirect=true";
	}
	
	/**
	 * Return true if the "Session Context" menu must be displayed, which is only outside production.
	 * 
	 * @return true if the "Session Context" menu must be displayed
	 */
	public boolean getIsSessionContextMenuShown() {
		// The "Session Context" menu is not shown in production
		if (PromotionLevel.is(PromotionLevel.prod)) {
			return false;
		} else {
			return true;
		}
	}	
	
	/**
	 * Set the new language and location in cookies and redirect to the application.
	 * @throws Exception
	 */
	public void requestSave() throws Exception {
		// Switch to the new language and location.
		switchLanguage(language);
		// Both cookies must be added before the redirect below, which commits the response.
		switchLocation(location);
		// Stores the same upper-case code that was written to the language cookie.
		localeView.setLocale(language);
		String url = localeView.getApplicationURL();
		FacesContext.getCurrentInstance().getExternalContext().redirect(url);
	}
	
	/**
	 * Change the locale
	 * @param langCode the code of the language
	 */
	private void switchLanguage(String langCode) {
		FacesContext.getCurrentInstance().getExternalContext().addResponseCookie(LocaleView.COOKIE_KEY_LANGUAGE, langCode, cookieProperties());
	}
	
	/**
	 * Change the locations
	 * @param location the code of the location
	 */
	private void switchLocation(String location) {
		Cookie storeIdCookie = (Cookie) FacesContext.getCurrentInstance().getExternalContext().getRequestCookieMap().get(LOCATION_COOKIE_NAME);
		// Check for the server location
		if( location.equalsIgnoreCase(CONSTANT_CENTRAL)){		
			if( storeIdCookie != null ){
				// A browser only drops the cookie when path and domain match the ones it was set
				// with. That is why cookieExpireProperty must keep the same path and domain as
				// cookieProperties.
				FacesContext.getCurrentInstance().getExternalContext().addResponseCookie(LOCATION_COOKIE_NAME, null, cookieExpireProperty());
			}
			storeNumber="";
		}else{
			// Store handling.
			FacesContext.getCurrentInstance().getExternalContext().addResponseCookie(LOCATION_COOKIE_NAME, storeNumber, cookieProperties());
		}	
	}
	
	/**
	 * Define the properties of the cookie. If the cookie has no maximum age, 
	 * it will stay persistent until the user closes all the instances of the web browser.
	 * 
	 * @return the cookie properties ("-1" = no max age)
	 */
	private Map<String, Object> cookieProperties(){
		LogonUtil logonUtil = new LogonUtil();
		Map<String,Object> properties = new HashMap<String, Object>();
		
		// -1 makes a browser-session cookie, and path "/" exposes it to every path on the host.
		properties.put("maxAge", -1);
		properties.put("path", "/");
		
		try {
			// If the domain lookup fails, the cookie is still added but without a domain
			// attribute, so the browser ties it to the current host only.
			properties.put("domain", logonUtil.getDomain());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return properties;
	}
	
	/**
	 * Expire the cookie "location_id" immediately
	 * 
	 * @return the cookie properties that expire the cookie "location_id" 
	 */
	private Map<String, Object> cookieExpireProperty(){
		Map<String,Object> properties = new HashMap<String, Object>();
		
		properties.put("maxAge", 0);
		properties.put("path", "/");
		
		try {
			properties.put("domain", new LogonUtil().getDomain());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return properties;
	}
}
