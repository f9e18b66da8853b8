/*
 * Test support that plays the container's part. A static block points JNDI's initial context
 * factory at an in-memory name map. request() installs a mocked FacesContext, whose HTTP request
 * carries an optional location header, as the current instance. Tests call request() before using
 * a bean and done() afterwards, so no context stays on the thread.
 */
package garmevik.webutillib;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.http.HttpServletRequest;

/** A JSF request and the host's JNDI names, as the container gives them to the beans. */
public abstract class Faces extends FacesContext {

	/**
	 * A shared, mutable map that every test in the JVM sees, so a test that moves an entry must
	 * put it back.
	 */
	public static final Map<String, Object> JNDI = new HashMap<>();

	/** The host's naming service: the names in {@link #JNDI}. */
	public static class Naming implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) throws NameNotFoundException {
			// Each initial context is a new mock whose lookups read JNDI at call time, so later
			// changes to the map show up in later lookups.
			Context context = mock(Context.class);
			try {
				when(context.lookup(anyString())).thenAnswer(call -> {
					Object value = JNDI.get(call.getArgument(0));
					if (value == null) {
						// An unknown name throws NameNotFoundException, as a naming service does,
						// which lets the code under test fall back to another name.
						throw new NameNotFoundException(call.getArgument(0));
					}
					return value;
				});
			} catch (javax.naming.NamingException e) {
				// lookup declares NamingException, so the stubbing call has to catch it.
				throw new IllegalStateException(e);
			}
			return context;
		}
	}

	static {
		// Set before any InitialContext is created, so a plain new InitialContext() in the code
		// under test gets the Naming factory.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
		JNDI.put("garmevik/infosite", "info.internal.example");
		JNDI.put("garmevik/infosite_external", "info.example");
		JNDI.put("garmevik/javahelp_helpdesk_url_path", "general/{lang}/help/helpdesk.htm");
		JNDI.put("garmevik/javahelp_program_url_path", "programs/{application}/{lang}/{lang}.htm");
		// The application name that shows up in static paths and in help URLs, such as
		// static/webutillib/...
		JNDI.put("java:app/AppName", "webutillib");
	}

	/** Makes a request with this location header (null: none) the current JSF request. */
	public static FacesContext request(String location) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getHeader("X-Request-Location")).thenReturn(location);
		FacesContext context = mock(FacesContext.class);
		ExternalContext external = mock(ExternalContext.class);
		when(context.getExternalContext()).thenReturn(external);
		when(external.getRequest()).thenReturn(request);
		when(external.getRequestScheme()).thenReturn("https");
		when(external.getContextName()).thenReturn("WebUtilLib");
		UIViewRoot root = mock(UIViewRoot.class);
		// A French view locale, which is where "fr" in the help URLs comes from.
		when(root.getLocale()).thenReturn(new Locale("fr"));
		when(context.getViewRoot()).thenReturn(root);
		// setCurrentInstance is a protected static method of FacesContext, which is why this class
		// extends FacesContext.
		setCurrentInstance(context);
		return context;
	}

	public static void done() {
		// Clears the thread's instance so that a mocked context does not leak into the next test.
		setCurrentInstance(null);
	}
}
