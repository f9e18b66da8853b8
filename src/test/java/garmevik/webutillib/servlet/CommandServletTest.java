/*
 * Drives CommandServlet's POST handling with mocked requests. A single servlet, initialised once
 * with AppCommands as its implClass, receives a message holding a command parameter together with
 * a user, and its answer is captured from the output stream. A successful command answers with its
 * result followed by a space and RESULT_OK, or with RESULT_OK alone when the result is null. Each
 * malformed message, missing user or failing command in the tests answers RESULT_NOK.
 */
package garmevik.webutillib.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import garmevik.webutillib.refresher.CacheRefresher;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandServletTest {

	/** The application's own commands, named by the init parameter implClass. */
	public static class AppCommands extends CacheRefresher {
		public String greet() {
			// getClass() reports the runtime class, so the greeting shows that the servlet made an
			// AppCommands instance from the init parameter.
			return "greeted by " + getClass().getSimpleName();
		}
	}

	private static CommandServlet servlet = new CommandServlet();

	@BeforeClass
	public static void init() {
		ServletConfig config = mock(ServletConfig.class);
		when(config.getInitParameter("implClass")).thenReturn(AppCommands.class.getName());
		servlet.init(config);
	}

	private static String post(String message, String user) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter(CommandServlet.PARAM_MESSAGE)).thenReturn(message);
		when(request.getParameter(CommandServlet.PARAM_USER)).thenReturn(user);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Only write(int) needs to copy bytes into out; the answer is decoded as ISO-8859-1
		// afterwards.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
				// not used
			}
		});
		servlet.doPost(request, response);
		return out.toString("ISO-8859-1");
	}

	@Test
	public void commandsRun() throws Exception {
		String list = post("command=getCommandList", "x");
		assertTrue(list, list.contains("refreshAssKeys();") && list.contains("greet();"));
		assertTrue(list, list.endsWith(" " + CommandServlet.RESULT_OK));
		assertEquals(CommandServlet.RESULT_OK, post("command=refreshAssKeys", "x"));
		// Pairs after the command, such as extra=1, are tolerated.
		assertEquals("greeted by AppCommands " + CommandServlet.RESULT_OK, post("command=greet&extra=1", "x"));
	}

	@Test
	public void wrongMessagesAreRefused() throws Exception {
		// Each row is a message and a user that must be refused: no or empty user, no or empty
		// message, a key without a value, a value without a key, a repeated command, the word null
		// as command, an unknown command and an argument greet does not take.
		String[][] wrong = { { "command=getCommandList", null }, { "command=getCommandList", "" }, { null, "x" },
				{ "", "x" }, { "command", "x" }, { "=getCommandList", "x" },
				{ "command=getCommandList&command=refreshAssKeys", "x" }, { "command=null", "x" },
				{ "command=nothing", "x" }, { "command=greet(a)", "x" } };
		for (String[] call : wrong) {
			assertEquals(call[0] + " by " + call[1], CommandServlet.RESULT_NOK, post(call[0], call[1]));
		}
	}
}
