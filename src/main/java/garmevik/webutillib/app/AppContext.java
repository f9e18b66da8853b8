package garmevik.webutillib.app;

import garmevik.coreutillib.system.PromotionLevel;
import garmevik.webutillib.locale.LocaleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

@ApplicationScoped
@Named
public class AppContext implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private static final String NL = "NL";
    private static final String FR = "FR";
    private static final String EN = "EN";

    @Inject
    private LocaleView localeView;


    /**
     * Determines the current language based on the language in the current
     * defined {@link Locale}.
     *
     * @return the name of the language.
     */
    public String getCurrentLanguage() {
        // Upper-cased so it compares directly with the codes returned by getSupportedLanguages.
        return localeView.getLocale().toUpperCase();
    }

    /**
     * Determines all languages supported by this application.
     *
     * @return List with Strings of languages
     */
    public List<String> getSupportedLanguages() {
        List<String> sortedLanguages = new ArrayList<>();
        Set<String> supportedLanguages = new HashSet<>();
        // Each supported locale contributes only its upper-cased language code, so "nl_BE" and
        // "nl_NL" collapse into a single "NL" entry in the set.
        for (Iterator<Locale> itLocale = FacesContext.getCurrentInstance()
                .getApplication()
                .getSupportedLocales(); itLocale.hasNext();) {
            Locale l = itLocale.next();
            supportedLanguages.add(l.getLanguage().toUpperCase());
        }
        // NL, EN and FR come first in this fixed order when supported; other languages follow in
        // HashSet iteration order, which is not stable or sorted.
        for (String lang : new String[]{NL,EN,FR}){
            if(supportedLanguages.contains(lang)){
                sortedLanguages.add(lang);
                // Removing the placed language keeps the trailing addAll from adding it a second
                // time.
                supportedLanguages.remove(lang);
            }
        }

        if(!supportedLanguages.isEmpty()){
            sortedLanguages.addAll(supportedLanguages);
        }
        return sortedLanguages;
    }

    /**
     * Retrieve the currently deployed promotion level as by {@link PromotionLevel#getCurrent()}.
     *
     * @return Promotion level
     */
    public String getPromotionLevel() {
        return PromotionLevel.getCurrent().toString();
    }

}
