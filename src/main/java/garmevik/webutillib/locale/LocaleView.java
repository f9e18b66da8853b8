/*
 * Session-scoped bean holding the current UI language as an upper-case language code and choosing
 * it per request. languageViaFlow picks, in order, a supported language from the request cookie,
 * then the injected user's language, then the application default, and applies it to the view
 * root. isSupportedLocale checks a code against the application's supported locales.
 */
package garmevik.webutillib.locale;

import garmevik.coreutillib.system.PromotionLevel;
import garmevik.webutillib.user.Web;
import garmevik.webutillib.user.WebUser;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SessionScoped
@Named
public class LocaleView implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_LOCALE_NOT_FOUND = "Default Locale could not be retrieved..";
	public static final String COOKIE_KEY_LANGUAGE = "f_languageKey";

	private static final Logger LOG = LoggerFactory.getLogger(LocaleView.class);

	private String locale;

	@Inject
	@Web
	WebUser user;

	/**
	 * Seeds the language from the application default, e.g. an English default gives "EN"; with no
	 * default locale the bean cannot be created because construction throws.
	 */
	public LocaleView() throws Exception {
		Locale loc = FacesContext.getCurrentInstance().getApplication().getDefaultLocale();
		if (loc != null && loc.getLanguage() != null) {
			locale = loc.getLanguage().toUpperCase();
		} else {
			LOG.error(DEFAULT_LOCALE_NOT_FOUND);
			throw new Exception(DEFAULT_LOCALE_NOT_FOUND);
		}
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;

	}

	/**
	 * Return boolean whether input locale is one of the supported languages
	 * in the flows model
	 * 
	 */
	public static boolean isSupportedLocale(String langCode) {

		Iterator<Locale> itr = FacesContext.getCurrentInstance().getApplication().getSupportedLocales();
		while (itr.hasNext()) {
			Locale locale = itr.next();
			// Matches on language only, ignoring case and country, so "en" matches a supported
			// en_US; a null code never matches, and an empty supported list gives false.
			if (locale.getLanguage().equalsIgnoreCase(langCode))
				return true;
		}

		return false;
	}

	private String applicationURL = null;

	public String getApplicationURL() {
		// Recomputed from the current request on every call, so the field only holds the last
		// value read.
		applicationURL = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
		return applicationURL;
	}

	// Switch language based on the language cookie, the user's language or the default locale
	public void languageViaFlow() {

		//get the language cookie
		Cookie languageCookie = (Cookie) FacesContext.getCurrentInstance().getExternalContext().getRequestCookieMap().get(COOKIE_KEY_LANGUAGE);
		if (languageCookie != null && languageCookie.getValue() != null && languageCookie.getValue() != locale && isSupportedLocale(languageCookie.getValue())) {
			setLocale(languageCookie.getValue().toUpperCase());
		} else {
			// A user language that is null or unsupported falls through to the application
			// default.
			if (isSupportedLocale(user.getLanguage())) {
				setLocale(user.getLanguage().toUpperCase());
			} else {
				//set locale back to the default locale
				setLocale(FacesContext.getCurrentInstance().getApplication().getDefaultLocale().getLanguage().toUpperCase());
			}
		}

		// Locale lower-cases its language argument, so the stored "EN" becomes language "en" for
		// the view.
		FacesContext.getCurrentInstance().getViewRoot().setLocale(new Locale(locale));
	}

	public boolean getIsChangeLanguageMenuShown() {
		if (PromotionLevel.is(PromotionLevel.prod)) {
			return false;
		} else {
			return true;
		}
	}
}
