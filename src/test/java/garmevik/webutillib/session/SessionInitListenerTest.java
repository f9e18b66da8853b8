/*
 * Checks that ending a session clears the view objects stored in it. Only attributes whose names
 * mark them as a view map are affected, and in them non-final, non-static reference fields become
 * null. Primitive, final and static fields keep their values, and so does every other attribute.
 */
package garmevik.webutillib.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

public class SessionInitListenerTest {

	static class View {
		static String shared = "shared";
		final String fixed = new String("fixed");
		String text = "text";
		List<String> list = new ArrayList<>();
		int number = 1;
		boolean flag = true;
	}

	@Test
	public void viewMapsAreClearedWhenTheSessionEnds() {
		View view = new View();
		View other = new View();
		HttpSession session = mock(HttpSession.class);
		// Only the first name looks like a view map; the second holds the same class, which shows
		// the listener chooses attributes by name, not by type.
		when(session.getAttributeNames())
				.thenReturn(Collections.enumeration(Arrays.asList("com.example.viewmap.1", "other")));
		when(session.getAttribute("com.example.viewmap.1")).thenReturn(view);
		when(session.getAttribute("other")).thenReturn(other);

		new SessionInitListener().sessionDestroyed(new HttpSessionEvent(session));

		// Both reference fields, a String and a List, are set to null.
		assertNull(view.text);
		assertNull(view.list);
		assertEquals(1, view.number);
		assertEquals(true, view.flag);
		assertEquals("fixed", view.fixed);
		assertEquals("shared", View.shared);
		assertEquals("text", other.text);
	}
}
