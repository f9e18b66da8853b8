package garmevik.webutillib.validation;

import garmevik.coreutillib.logging.Stlog;

import java.io.IOException;

import javax.ejb.EJBException;
import javax.el.ELException;
import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses put their checks in val; validate wraps them with shared exception handling.
 */
public abstract class BaseValidator implements Validator {

    /** Logger */
    private static final Logger LOG = LoggerFactory
            .getLogger(BaseValidator.class);

    public abstract void val(FacesContext context, UIComponent component,
            Object value) throws ValidatorException;

    /**
     * call the val method and handle exceptions
     * 
     * @param context
     * @param component
     * @param value
     * @throws ValidatorException
     */
    public void validate(FacesContext context, UIComponent component,
            Object value) throws ValidatorException {

        try {
            val(context, component, value);
        } catch (Exception e) {
            // Without a partial view context every exception from val is wrapped in a
            // RuntimeException; outside an ajax or partial request a ValidatorException is passed
            // on, so it becomes a validation message, and any other exception is wrapped.
            if (context == null || context.getPartialViewContext() == null) {
                throw new RuntimeException(e);
            } else if (context.getPartialViewContext().isAjaxRequest()
                    || context.getPartialViewContext().isPartialRequest()) {
                if (e instanceof ValidatorException) {
                    throw (ValidatorException) e;
                } else {
                    // Other exceptions in an ajax request lead to a redirect to the error page and
                    // do not reach the caller.
                    handleException(context, e);
                }
            } else if (e instanceof ValidatorException) {
                throw (ValidatorException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Handle the exception
     * 
     * @param fc
     * @param e
     */
    private void handleException(FacesContext fc, Exception e) {
        // strip throwable :
        Throwable t = e;
        // Unwraps Faces, EJB and EL wrapper exceptions, so the logged cause is the innermost one
        // that is not of these types or has no cause.
        while ((t instanceof FacesException || t instanceof EJBException || t instanceof ELException)
                && t.getCause() != null) {
            t = t.getCause();
        }

        try {
            LOG.error(t.getMessage(), t);
            // The log number goes into the error page URL; if it is null, a placeholder text is
            // sent instead.
            Long lastId = Stlog.getLogNumber();
            String logNr = lastId != null ? lastId + "" : "{logId not available}";
            String errorPage = "error.xhtml";

            // The relative page name resolves against the current request URL.
            fc.getExternalContext().redirect(errorPage + "?logNr=" + logNr);
        } catch (IOException ioe) {
            LOG.error(ioe.getMessage(), ioe);
        } finally {
            // hier wordt responseComplete gecalled zodat de eigenlijke page
            // niet wordt getoond in de ajax response
            fc.responseComplete();
        }
    }
}
