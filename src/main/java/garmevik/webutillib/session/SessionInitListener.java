package garmevik.webutillib.session;

import garmevik.coreutillib.context.User;
import garmevik.webutillib.common.WebConstants;
import garmevik.webutillib.user.Web;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;

import javax.enterprise.context.ApplicationScoped;
import javax.faces.bean.ViewScoped;
import javax.inject.Inject;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Listens if a session is created or destroyed and initializes appropriate user context.
 */
public class SessionInitListener implements HttpSessionListener {

	@Inject
	@Web
	User user;

	/**
	 * Runs once for each new session.
	 */
	public void sessionCreated(HttpSessionEvent se) {
		// Trigger loading of webUser
		user.init();
	}

	/**
	 * The session can still be read here, so its attributes can be walked before it is discarded.
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
		// Set the non-primitive members of the session's view map attributes to null.
		HttpSession sess = se.getSession();
		Enumeration<String> e = sess.getAttributeNames();

		while (e.hasMoreElements()) {
			String name = e.nextElement();
			// Only attributes whose name contains 'viewmap' are cleared.
			if (name.contains(WebConstants.VIEWMAP)) {
				// Get the attribute object itself.
				Object viewScopedBean = sess.getAttribute(name);
				// Get all the internal members.
				Field[] fields = viewScopedBean.getClass().getDeclaredFields();
				// Only fields declared directly on the attribute's class are cleared; inherited
				// fields keep their values. Skipped fields are statics, finals, primitives and
				// fields whose declared type carries @ViewScoped or @ApplicationScoped.
				for (Field field : fields) {
					// Do not reset booleans, statics and finals.
					// Do not reset ViewScoped or ApplicationScoped members.
					if (field.getType() != boolean.class && // If not boolean
							!Modifier.isStatic(field.getModifiers()) && // If not static
							!Modifier.isFinal(field.getModifiers()) && // If not final
							!field.getType().isAnnotationPresent(ViewScoped.class) && // If not ViewScoped
							!field.getType().isAnnotationPresent(ApplicationScoped.class) && // If not ApplicationScoped
							field.getType() != int.class && // If not int, long, double, byte, short, float or char -> primitive types
							field.getType() != long.class &&
							field.getType() != double.class &&
							field.getType() != byte.class &&
							field.getType() != short.class &&
							field.getType() != float.class &&
							field.getType() != char.class) {

						// Set the accessibility to true and set the member to null in order to flush the memory usage.
						field.setAccessible(true);
						try {
							// setAccessible lets private fields be cleared. A failed set is
							// printed and the loop goes on with the next field.
							field.set(viewScopedBean, null);
						} catch (IllegalAccessException x) {
							x.printStackTrace();
						}
					}
				}
			}
		}
	}
}
