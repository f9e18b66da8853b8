package garmevik.webutillib.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

/**
 * Message Util
 * 
 */
public class MessageUtil {

    /**
     * Private Constructor
     */
    private MessageUtil() {
    }

    /**
     * Display a message
     * 
     * @param msgKey
     *            key in the resource bundle
     * @param msgPackage
     *            package of the resource bundle
     * @param severity
     *            severity of the message
     * @param keepMsgs
     *            true: survive a redirect
     */
    public static void showMsg(String msgKey, String msgPackage,
            Severity severity, boolean keepMsgs) {
        addFacesMessage(msgKey, msgPackage, severity, keepMsgs, null, null);
    }

    /**
     * Display a message
     * 
     * @param msgKey
     *            key in the resource bundle
     * @param msgPackage
     *            package of the resource bundle
     * @param severity
     *            severity of the message
     * @param keepMsgs
     *            true: survive a redirect
     * @param params
     *            optional params for the message
     */
    public static void showMsgWithParams(String msgKey, String msgPackage,
            Severity severity, boolean keepMsgs, Object[] params) {
        addFacesMessage(msgKey, msgPackage, severity, keepMsgs, null, params);
    }

    /**
     * Display a message
     * 
     * @param msgKey
     *            key in the resource bundle
     * @param msgPackage
     *            package of the resource bundle
     * @param severity
     *            severity of the message
     * @param keepMsgs
     *            true: survive a redirect
     * @param field
     *            field to link the message to
     */
    public static void showFieldMsg(String msgKey, String msgPackage,
            Severity severity, boolean keepMsgs, String field) {
        addFacesMessage(msgKey, msgPackage, severity, keepMsgs, field, null);
    }

    /**
     * Display a message
     * 
     * @param msgKey
     *            key in the resource bundle
     * @param msgPackage
     *            package of the resource bundle
     * @param severity
     *            severity of the message
     * @param keepMsgs
     *            true: survive a redirect
     * @param field
     *            field to link the message to
     * @param params
     *            optional params for the message
     */
    public static void showFieldMsgWithParams(String msgKey,
            String msgPackage, Severity severity, boolean keepMsgs,
            String field, Object[] params) {
        addFacesMessage(msgKey, msgPackage, severity, keepMsgs, field, params);
    }

    /**
     * Add a faces message
     * 
     * @param msgKey
     * @param severity
     * @param field
     * @param params
     */
    public static void addFacesMessage(String msgKey, String msgPackage,
            Severity severity, boolean keepMsgs, String field, Object[] params) {
        FacesContext fc = FacesContext.getCurrentInstance();
        String msg = getMessage(msgKey, msgPackage, params);
        // Keeping flash messages makes this message, and others queued in this request, survive a
        // redirect.
        if (keepMsgs)
            fc.getExternalContext().getFlash().setKeepMessages(true);

        // A null field makes this a global message; the text is set as the detail, with a null
        // summary.
        fc.addMessage(field, new FacesMessage(severity, null, msg));
    }

    /**
     * Get the message from the resource bundle
     * 
     * @param msgKey
     *            key in the resource bundle
     * @param msgPackage
     *            package of the resource bundle
     * @param params
     *            params
     * @return the message
     * @throws MissingResourceException
     */
    public static String getMessage(String msgKey, String msgPackage,
            Object[] params) throws MissingResourceException {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // The bundle is resolved for the view root locale, so a view root must exist; a missing
        // bundle or key throws MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle(msgPackage, facesContext
                .getViewRoot().getLocale());

        String message = null;

        // With params the text goes through MessageFormat, so single quotes in the bundle text
        // must be doubled; without params the raw text is returned unchanged.
        if (params != null)
            message = MessageFormat.format(rb.getString(msgKey), params);
        else
            message = rb.getString(msgKey);

        return message;
    }

    /**
     * Display an error message
     * 
     * @param context
     * @param msgKey
     *            key in the resource bundle
     * @param msgPackage
     *            package of the resource bundle
     * @throws ValidatorException
     */
    public static void showValidatorMessage(FacesContext context, String msgKey,
            String msgPackage) throws ValidatorException {
        ResourceBundle rb = ResourceBundle.getBundle(msgPackage, context
                .getViewRoot().getLocale());
        // The bundle text becomes the summary of an error message; this method never returns
        // normally.
        FacesMessage msg = new FacesMessage(rb.getString(msgKey));
        msg.setSeverity(FacesMessage.SEVERITY_ERROR);
        throw new ValidatorException(msg);
    }
}
