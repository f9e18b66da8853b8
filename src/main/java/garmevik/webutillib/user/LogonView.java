/*
 * Builds JavaScript navigation snippets of the form window.location='...' for the logon page's
 * portal and logout actions. Both public getters follow one rule: at the ontw promotion level they
 * point at the current request's context path, and otherwise they use the portal URL chosen by
 * getURL. getURL picks a configuration key from the logged-on user id and a request header, then
 * resolves it through AssToolUtil's non-secure values, so the actual URLs live in that
 * configuration rather than in this class.
 */
package garmevik.webutillib.user;

import garmevik.coreutillib.security.ass.AssToolUtil;
import garmevik.coreutillib.system.PromotionLevel;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View bean for the logon.xhtml page
 *
 */
@ApplicationScoped
@Named
public class LogonView implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * SLF4j Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(LogonView.class);

    private static final String PORTAL_URL_INTERNAL = "java_portal_internal_url";
    private static final String PORTAL_URL_EXTERNAL = "java_portal_external_url";
    private static final String PORTAL_URL_SUPPLIER = "java_portal_supplier_url";

    private static final String JAVA_REQUEST_LOCATION_HEADER = "java_request_location_header";
    private static final String JAVA_REQUEST_LOCATION_INTERNAL = "java_request_location_internal";
    private static final String JAVA_REQUEST_LOCATION_EXTERNAL = "java_request_location_external";

    /**
     * Regular expression for a valid email expression
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*" + "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*" + "(\\.[A-Za-z]{2,})$";

    /**
     * Compiled once and shared by every call; each call only creates its own matcher from it.
     */
    private static final Pattern pattern = Pattern.compile(EMAIL_PATTERN);

    public String getPortalURL() throws Exception {
        String portalURL = "window.location=";
        if (PromotionLevel.is(PromotionLevel.ontw)) {
            portalURL = portalURL + "'" + FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "'";
        } else {
            portalURL = portalURL + "'" + getURL() + "'";
        }
        return portalURL;
    }

    public String getLogoutURL() throws Exception {
        // Outside ontw the result is this prefix followed by the portal URL as exit page, e.g.
        // window.location='ibm_security_logout?logoutExitPage=<portal url>'; the ontw branch below
        // discards the prefix entirely.
        String logoutURL = "window.location='ibm_security_logout?logoutExitPage=";
        if (PromotionLevel.is(PromotionLevel.ontw)) {
            logoutURL = "window.location='" + FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "'";
        } else {
            logoutURL = logoutURL + getURL() + "'";
        }
        return logoutURL;
    }

    private String getURL() throws Exception {
        String portalUrlKey = PORTAL_URL_EXTERNAL;
        // The header's name is itself a configured value, so which header is consulted is set in
        // configuration, not here.
        String locationHeader = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest())
            .getHeader(AssToolUtil.getNonSecureValue(JAVA_REQUEST_LOCATION_HEADER));
        String loggedOnUserId = FacesContext.getCurrentInstance().getExternalContext().getRemoteUser();
        if (pattern.matcher(loggedOnUserId).matches()) {
            portalUrlKey = PORTAL_URL_SUPPLIER;
        } else if (AssToolUtil.getNonSecureValue(JAVA_REQUEST_LOCATION_INTERNAL).equalsIgnoreCase(locationHeader)) {
            LOG.debug("Internal Location");
            portalUrlKey = PORTAL_URL_INTERNAL;
        } else if (AssToolUtil.getNonSecureValue(JAVA_REQUEST_LOCATION_EXTERNAL).equalsIgnoreCase(locationHeader)) {
            LOG.debug("External Location");
            portalUrlKey = PORTAL_URL_EXTERNAL;
        }
        return AssToolUtil.getNonSecureValue(portalUrlKey);
    }
}
