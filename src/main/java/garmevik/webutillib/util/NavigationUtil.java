/*
 * Triggers navigation for a given outcome through the application's navigation handler. A null
 * outcome does nothing.
 */
package garmevik.webutillib.util;

import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.context.FacesContext;

/**
 * Navigation Util
 * 
 */
public class NavigationUtil {

    private NavigationUtil() {
    }

    /**
     * Perform navigation
     * 
     * @param outcome
     */
    public static void performNavigation(String outcome) {
        if (outcome != null) {
            FacesContext fc = FacesContext.getCurrentInstance();
            // The cast fails with ClassCastException if the configured handler is not
            // configurable.
            ConfigurableNavigationHandler cnh = (ConfigurableNavigationHandler) fc
                    .getApplication().getNavigationHandler();
            cnh.performNavigation(outcome);
        }
    }
}
