/*
 * Handles each queued JSF exception event by unwrapping FacesException, EJBException and
 * ELException to the innermost cause, logging it, and sending the user to an error page that shows
 * a log number. If the failing request already targets error.xhtml, a minimal HTML page is written
 * straight to the response instead, so the error page never redirects to itself. Each event is
 * removed from the queue and the response is marked complete before the wrapped handler is called.
 */
package garmevik.webutillib.exception;

import garmevik.coreutillib.logging.Stlog;

import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.ejb.EJBException;
import javax.el.ELException;
import javax.faces.FacesException;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomExceptionHandler extends ExceptionHandlerWrapper {

	private static final Logger LOG = LoggerFactory.getLogger(CustomExceptionHandler.class);

	private ExceptionHandler wrapped;

	public CustomExceptionHandler(ExceptionHandler wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public ExceptionHandler getWrapped() {
		return this.wrapped;
	}

	@Override
	public void handle() throws FacesException {

		// iterate over the exception events
		final Iterator<ExceptionQueuedEvent> i = getUnhandledExceptionQueuedEvents().iterator();
		while (i.hasNext()) {
			Throwable t = i.next().getContext().getException();

			// The loop stops at the first throwable with no cause, so t never becomes null here.
			// For example, a FacesException wrapping an ELException wrapping a
			// NullPointerException is reduced to the NullPointerException.
			while ((t instanceof FacesException || t instanceof EJBException || t instanceof ELException)
					&& (t.getCause() != null)) {
				t = t.getCause();
			}
			final FacesContext fc = FacesContext.getCurrentInstance();
			try {
				LOG.error(t.getMessage(), t);
				final Long lastId = Stlog.getLogNumber();
				// When no log number is available, the user sees a placeholder text in its place.
				final String logNr = (lastId != null) ? lastId + "" : "{logId not available}";
				final String errorPage = "error.xhtml";
				// The match works on any part of the servlet path, so any path containing
				// error.xhtml takes the inline-page branch.
				if (fc.getExternalContext().getRequestServletPath().indexOf(errorPage) >= 0) {
					final ResourceBundle resBundle = fc.getApplication().getResourceBundle(fc, "webutillibmsgs");
					final String responseContent = "<html><head><title>Error</title></head><body><br/><br/><div>"
							+ resBundle.getString("error_abnormally") + "<br/>" + resBundle.getString("error_tryagain")
							+ " " + "<a "
							+ "href=\"http://support.example/general/en/help/helpdesk.htm\" target=\"_blank\" "
							+ "title=\"Helpdesk\" >helpdesk</a> " + resBundle.getString("error_lognr") + logNr
							+ "</div></body></html>";
					fc.getExternalContext().getResponseOutputWriter().write(responseContent);

				} else if (!fc.getExternalContext().isResponseCommitted()) {
					// A committed response can no longer be redirected, so in that case nothing
					// more is sent to the user.
					fc.getExternalContext().redirect(errorPage + "?logNr=" + logNr);
				}
			} catch (final IOException ioe) {
				LOG.error(ioe.getMessage(), ioe);
			} finally {
				// remove the handled event from the queue
				i.remove();
				// Closing the writer and calling responseComplete in finally still happens after
				// an IOException, so JSF skips the remaining lifecycle phases either way.
				try {
					fc.getExternalContext().getResponseOutputWriter().close();
				} catch (final IOException ioex) {
					LOG.error(ioex.getMessage(), ioex);
				}
				fc.responseComplete();
			}
		}
		// The loop above has already removed every event it handled, so the delegate only gets
		// what is still in the queue.
		getWrapped().handle();
	}
}
