/*
 * Handles a command request that arrives as one message parameter; GET is routed to POST. The
 * message is parsed into key-value pairs, and baseservice decides from the command entry whether
 * it runs the command itself or hands it to the commandService instance that init loads from the
 * implClass init parameter. The response body is RESULT_OK, optionally preceded by the command
 * output and a space, or RESULT_NOK when any step fails. Both services are static fields, so all
 * instances of this servlet share them, and init must run before requests arrive.
 */
package garmevik.webutillib.servlet;

import garmevik.coreutillib.exception.AppException;
import garmevik.webutillib.refresher.CacheRefresher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommandServlet is the servlet that is triggered on a HTTP POST. It will
 * collect all the input parameters, and it will execute it with the
 * executeMethod method. The result will be collected and send to the
 * OutputStream.
 */
@SuppressWarnings("serial")
public class CommandServlet extends HttpServlet {

	public static final String PARAM_COMMAND = "command";
	public static final String PARAM_MESSAGE = "message";
	public static final String RESULT_OK = "messageProcessedOk";
	public static final String RESULT_NOK = "messageProcessedNok";
	public static final String PARAM_USER = "user";
	
	private static final long serialVersionUID = 1L;
	private static CacheRefresher baseservice;
	private static CacheRefresher commandService;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CommandServlet.class);

	/**
	 * Constructor
	 * 
	 * @see HttpServlet#HttpServlet()
	 */
	public CommandServlet() {
		super();
	}


	/**
	 * @see HttpServlet#init(ServletConfig)
	 */
	/** {@inheritDoc} */
	public void init(final ServletConfig config) {
		LOGGER.info("[CommandServlet] STARTING COMMANDSERVLET...");
		baseservice = new CacheRefresher();
		// implClass must name a CacheRefresher class with a public no-argument constructor; any
		// failure, including a failed cast, is only logged, and commandService keeps its previous
		// value.
		final String implClass = config.getInitParameter("implClass");
		if (null != implClass) {
			try {
				commandService = (CacheRefresher) Class.forName(implClass)
						.newInstance();
			} catch (Exception e) {
				LOGGER.error(e.toString(), e);
			}
		}
	}

	/**
	 * Retrieves the message from the message parameter.
	 * @param httpRequest HttpServletRequest
	 * @return String message
	 * @throws AppException
	 */
	private String getMessage(final HttpServletRequest httpRequest)
			throws AppException {
		final String message = httpRequest.getParameter(PARAM_MESSAGE);
		// An absent message and an empty one both end in AppException, which doPost turns into
		// RESULT_NOK.
		if (message == null || message.length() == 0) {
			LOGGER.error("[CommandServlet] "
					+ "WRONG USE: message parameter is missing or has length 0");
			throw new AppException();
		}
		return message;
	}

	/**
	 * {@inheritDoc}
	 */
	protected final void doGet(final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) throws ServletException {
		doPost(httpRequest, httpResponse);
	}

	/**
	 * {@inheritDoc}
	 */
	protected final void doPost(final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) throws ServletException {
		// Stays TRUE unless the user check fails, so the catch block can log the two kinds of
		// failure differently.
		Boolean isRequestFromLoggedOnUser = Boolean.TRUE;
		try {
			final String message = getMessage(httpRequest);
			final Map<String, String> parameterMap = parseMessage(message);
			String output = null;
			
			LOGGER.info("The method "+ parameterMap.get(PARAM_COMMAND)
					+" has been triggered by "+httpRequest.getParameter(PARAM_USER));
			// A missing or empty user parameter counts as a failure: the thrown exception jumps to
			// the catch block, which answers RESULT_NOK without running the command.
			if (httpRequest.getParameter(PARAM_USER) == null || httpRequest.getParameter(PARAM_USER).isEmpty()){
				isRequestFromLoggedOnUser= Boolean.FALSE;
				throw new Exception();
			}
			// The boolean from getCommandType picks the executor: true runs the command on
			// baseservice, false runs it on commandService.
			boolean isframe=baseservice.getCommandType(parameterMap.get(PARAM_COMMAND));
			if(isframe){
				output = baseservice.executeMethod(parameterMap.get(PARAM_COMMAND));}
			else{
				output = commandService.executeMethod(parameterMap.get(PARAM_COMMAND));}
			// Example: output "done" gives the body "done messageProcessedOk"; a null output gives
			// just "messageProcessedOk".
			if(output== null){
			httpResponse.getOutputStream().print(RESULT_OK);
			}
			else{
				httpResponse.getOutputStream().print(output+" "+RESULT_OK);
			}
		} catch (Exception t) {
			try {
				// unexpected error
				if (!isRequestFromLoggedOnUser){
					LOGGER.error("THE METHOD CALL WAS NOT FROM A VALID USER", t);
				}else{
					LOGGER.error(t.toString(), t);
				}
				httpResponse.getOutputStream().print(RESULT_NOK);
			} catch (IOException t2) {
				// unexpected error
				LOGGER.error(t2.toString(), t2);
			}
		}
	}

	/**
	 * Parse a string message to a map. The string is first split on the
	 * '&amp;' character, and each parameter is then split on the first
	 * '=' character.
	 * @param message String
	 * @return Map
	 * @throws AppException
	 */
	private Map<String, String> parseMessage(final String message)
			throws AppException {
		Map<String, String> parameterMap = null;
		String key = null;
		String value = null;
		int equalPos = 0;
		
		try {
			// Example: "command=reload&a=b=c" yields command→reload and a→b=c, because only the
			// first '=' separates a key from its value.
			final String[] params = CacheRefresher.split(message, '&');
			parameterMap = new HashMap<String, String>(params.length * 2);
			for (final String param : params) {
				equalPos = param.indexOf('=');
				// equalPos is -1 when there is no '=' and 0 when the key is empty, as in "=x";
				// both reject the whole message. An empty value, as in "x=", is accepted.
				if (equalPos <= 0) {
					LOGGER.error("[CommandServlet] "
							+ "Message parameter {" + param + "} is malformed");
					LOGGER.error("[CommandServlet] "
							+ "No '=' sign is found or key is empty, "
							+ "so it can't be parsed to a key-value mapping");
					throw new AppException();
				}
				key = param.substring(0, equalPos);
				value = param.substring(equalPos + 1, param.length());
				// A duplicate key or the literal value "null" also rejects the whole message; no
				// entry is kept.
				if (parameterMap.containsKey(key)) {
					LOGGER.error("[CommandServlet] "
							+ "Parameter name {" + key + "} "
							+ "is found twice in the message");
					throw new AppException();
				}
				if (value.equals("null")) {
					LOGGER.error("[CommandServlet] "
							+ "Parameter {" + key + "} has value \"null\".");
					LOGGER.error("[CommandServlet] "
							+ "This is not an allowed value");
					throw new AppException();
				}
				parameterMap.put(key, value);
			}
		} catch (AppException e) {
			LOGGER.error("[CommandServlet] "
					+ "Unable to parse message {" + message + "}");
			LOGGER.error("[CommandServlet] "
					+ "See cause for more details");
			throw new AppException(e);
		}
		return parameterMap;
	}
}
