/*
 * Checks the help bean's URLs against the JNDI names set in Faces. An "internal" location gets the
 * internal info site, with https only when asked for. Any other location, or none, gets the
 * external site without a scheme. The {lang} and {application} placeholders are filled, and screen
 * and field help add an anchor.
 */
package garmevik.webutillib.help;

import static org.junit.Assert.assertEquals;

import garmevik.webutillib.Faces;

import org.junit.After;
import org.junit.Test;

public class HelpBeanTest {

	private final HelpBean help = new HelpBean();

	@After
	public void done() {
		Faces.done();
	}

	@Test
	public void internalHelpHasTheSchemeExternalHasNot() {
		Faces.request("internal");
		assertEquals("https://info.internal.example/", help.getGeneralInfoURL(true));
		assertEquals("info.internal.example/", help.getGeneralInfoURL(false));
		Faces.request("external");
		assertEquals("info.example/", help.getGeneralInfoURL(true));
		// A request with no location header is treated like an external one.
		Faces.request(null);
		assertEquals("info.example/", help.getGeneralInfoURL(true));
	}

	@Test
	public void placeholdersAreReplaced() {
		Faces.request("internal");
		String base = "https://info.internal.example/";
		assertEquals(base + "general/fr/help/helpdesk.htm", help.getHelpdeskURL(true));
		// Passing false writes the literal "any" instead of the view's language; "fr" comes from
		// the locale set in Faces.request.
		assertEquals(base + "general/any/help/helpdesk.htm", help.getHelpdeskURL(false));
		// The language argument is lower-cased, so "NL" becomes "nl" in both placeholders.
		assertEquals(base + "programs/webutillib/nl/nl.htm", help.getProgramHelpURL("NL"));
	}

	@Test
	public void screenHelpBookmarksAndFieldAnchors() {
		Faces.request("external");
		String program = "info.example/programs/webutillib/en/en.htm";
		assertEquals(program + "#orders/list", help.getProgramScreenHelpURL("/orders/list.xhtml", "EN"));
		assertEquals(program + "#orders/list", help.getProgramScreenHelpURL("/orders/list.jsf", "EN"));
		// Only .xhtml and .jsf suffixes are dropped; a path without a leading slash, or a null
		// path, gives no anchor.
		assertEquals(program + "#orders/list.html", help.getProgramScreenHelpURL("/orders/list.html", "EN"));
		assertEquals(program, help.getProgramScreenHelpURL("list.xhtml", "EN"));
		assertEquals(program, help.getProgramScreenHelpURL(null, "EN"));
		assertEquals(program + "#amount", help.getProgramFieldHelpURL("amount", "EN"));
		// A blank field name adds no anchor.
		assertEquals(program, help.getProgramFieldHelpURL(" ", "EN"));
	}
}
