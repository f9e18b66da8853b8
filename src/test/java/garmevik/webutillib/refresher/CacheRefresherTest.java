/*
 * Exercises CacheRefresher's reflective command dispatch. A command string names a public method,
 * optionally followed by a parenthesised, comma-separated argument list, and executeMethod calls
 * that method on the refresher or on a subclass. base is the plain refresher and app a subclass
 * with two extra commands, both built once for the class. The tests cover name matching regardless
 * of case, argument-count checks, telling base commands from subclass ones, the command list, the
 * split helper and a reload of the settings cache.
 */
package garmevik.webutillib.refresher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import garmevik.coreutillib.exception.AppException;
import garmevik.coreutillib.security.ass.AssToolUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class CacheRefresherTest {

	/** An application's own refresher, as CommandServlet's implClass names it. */
	public static class AppRefresher extends CacheRefresher {
		public String hello() {
			return "hello";
		}

		/**
		 * join(a,b) must yield "joined 00", so each StringBuilder argument arrives empty, holding
		 * none of the letters written in the command.
		 */
		public String join(StringBuilder first, StringBuilder second) {
			return "joined " + first.length() + second.length();
		}
	}

	private static CacheRefresher base;
	private static CacheRefresher app;

	@BeforeClass
	public static void register() {
		base = new CacheRefresher();
		app = new AppRefresher();
	}

	@Test
	public void commandsRunWithAndWithoutParameters() throws Exception {
		assertEquals("hello", app.executeMethod("hello"));
		// The name matches regardless of case, and empty parentheses count as no arguments.
		assertEquals("hello", app.executeMethod("HELLO()"));
		assertEquals("joined 00", app.executeMethod("join(a,b)"));
		// refreshAssKeys gives null as its result through the dispatch.
		assertEquals(null, base.executeMethod("refreshAssKeys"));
	}

	@Test
	public void unknownCommandOrWrongArgumentCountFails() throws Exception {
		// Each command must fail with AppException: an unknown name, an argument to a method that
		// takes none, and too few arguments for join.
		for (String command : new String[] { "nothing", "hello(a)", "join(a)" }) {
			try {
				app.executeMethod(command);
				fail(command);
			} catch (AppException expected) {
				// expected
			}
		}
	}

	@Test
	public void ownCommandsAreNotBaseCommands() throws Exception {
		// getCommandType is true for methods of CacheRefresher itself, with or without
		// parentheses, and false for commands only the subclass declares.
		assertTrue(base.getCommandType("refreshAssKeys"));
		assertTrue(base.getCommandType("getCommandList()"));
		assertFalse(base.getCommandType("hello"));
		assertFalse(base.getCommandType("join(x,y)"));
	}

	@Test
	public void commandListLeavesOutTheDispatchMethods() throws Exception {
		// Although it is asked of base, the list must include AppRefresher's join, written with
		// its parameter types and a closing semicolon, while the two dispatch methods stay out.
		String list = base.executeMethod("getCommandList");
		assertTrue(list, list.contains("refreshAssKeys();"));
		assertTrue(list, list.contains("join(StringBuilder, StringBuilder);"));
		assertFalse(list, list.contains("executeMethod"));
		assertFalse(list, list.contains("getCommandType"));
	}

	@Test
	public void splitKeepsEmptyFields() {
		// Empty fields between separators and after the last one are kept, yet an empty input
		// gives no fields rather than one empty field.
		assertArrayEquals(new String[] { "a", "", "b" }, CacheRefresher.split("a,,b", ','));
		assertArrayEquals(new String[] { "a", "" }, CacheRefresher.split("a,", ','));
		assertArrayEquals(new String[0], CacheRefresher.split("", ','));
	}

	@Test
	public void refreshAssKeysShowsAChangedSetting() throws Exception {
		// The former settings-file property is kept so that finally can restore it and reload the
		// cache for later tests.
		String original = System.getProperty(AssToolUtil.FILE_PROPERTY);
		File settings = File.createTempFile("ass", ".properties");
		try {
			Files.write(settings.toPath(), "user.language=NL\n".getBytes(StandardCharsets.ISO_8859_1));
			System.setProperty(AssToolUtil.FILE_PROPERTY, settings.getPath());
			AssToolUtil.refreshCache();
			// The file changes after the cache was filled, so the NL read proves values come from
			// the cache, and the FR read after refreshAssKeys proves the command reloads it.
			Files.write(settings.toPath(), "user.language=FR\n".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("NL", AssToolUtil.getNonSecureValue("user.language"));

			base.executeMethod("refreshAssKeys");
			assertEquals("FR", AssToolUtil.getNonSecureValue("user.language"));
		} finally {
			System.setProperty(AssToolUtil.FILE_PROPERTY, original);
			AssToolUtil.refreshCache();
			settings.delete();
		}
	}
}
