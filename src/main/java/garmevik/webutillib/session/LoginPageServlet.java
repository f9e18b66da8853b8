/*
 * Serves an HTML logon form for both GET and POST. The page is built by joining three constant
 * fragments, with an optional error label and a help link inserted between them. The form posts
 * j_username and j_password to j_security_check, the servlet container's standard form-based login
 * target. The help URL comes from the injected helpBean for the current request.
 */
package garmevik.webutillib.session;

import garmevik.webutillib.common.WebConstants;
import garmevik.webutillib.help.HelpBean;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Bring up the login page. The content is built from the constants of this class.
 *
 */
@WebServlet(name = "logon", urlPatterns = { "/logon" })
public class LoginPageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Set by the container; getLogonIdEditableHTML reads it on every request, so it must be in
	// place before a page is served.
	@Inject
	HelpBean helpBean;

	// Ends inside an open table cell, where either the error text or an empty string is inserted.
	private static final String LOGON_PAGE_CONTENT_PART1 = "<html style=\"background-color: white\">" + 
			"<head>" + 
			"<title>Logon page</title>" + 
			"<head>" + 
			"<script language=\"javascript\">function openHelp(url) {var win = window.open(url, 'help', 'dependent=no,directories=no,hotkeys=no," + 
			"menubar=no,personalbar=no,resizable=yes,scrollbars=yes,status=no,toolbar=no');return false;}" +
			"</script>" + 
			"</head>" + 
			"<body>" + 
			"\t<div><table width=\"100%\" style=\"height: 80px;\"></table></div>" + 
			"\t<form action=\"j_security_check\" method=\"post\" id=\"logonId\">" + 
			"<div id=\"baseLogon\" style=\"font-size: 12px; font-family: Verdana;\">" + 
			"<table width=\"100%\">" + 
			"<tr>" + 
			"<td style=\"width: 420px;\"></td>" + 
			"<td>"; // Error message.

	// Ends inside the quoted argument of openHelp, so the help URL inserted next becomes the
	// address opened in a separate window.
	private static final String LOGON_PAGE_CONTENT_PART2 = "<br /> <br /><fieldset><legend>Please enter User Id and Password</legend><table cellspacing=\"5\" " + 
			"width=\"100%\" style=\"margin-top: 20px;\" " + 
			"border=\"0\"> <tr><td align=\"right\">UserId*:</td><td align=\"left\"><input maxlength=\"7\" tabindex=\"1\" type=\"text\" name=\"j_username\" " + 
			"id=\"inputId3\" style=\"width: 150px;\" /></td></tr><tr><td align=\"right\">Password*:</td><td " + 
			"align=\"left\"><input type=\"password\" tabindex=\"2\" name=\"j_password\" id=\"inputId2\" " + 
			"style=\"width: 150px;\" /></td></tr><tr><td align=\"right\"></td><td align=\"right\"><input " + 
			"type=\"submit\" value=\"Log On\" id=\"inputId1\" /></td></tr></table></fieldset></td><td style=\"width: 420px;vertical-align:top\">" + 
			"<br/><br/><a alt=\"help\" href=\"#\" onclick=\"javascript:openHelp('"; // URL.

	// Closes the openHelp argument. Its script moves focus from the user field to the password
	// field once the user field holds maxlength characters (7) and the key is neither backspace
	// (8) nor delete (46). It also focuses the user field when the page loads.
	private static final String LOGON_PAGE_CONTENT_PART3 = "');return false;\">help</a>" + 
			"</td>" + 
			"</tr>" + 
			"</table>" + 
			"</div><script " + 
			"language=\"javascript\">document.getElementById('inputId3').onkeydown = function() " + 
			"{ if (this.value.length == this.maxLength && event.keyCode != 8 && event.keyCode != 46) { document.getElementById('inputId2').focus(); } }; document.getElementById('inputId3').onkeyup = function() " + 
			"{ if (this.value.length == this.maxLength && event.keyCode != 8 && event.keyCode != 46) { document.getElementById('inputId2').focus(); } };document.getElementById('inputId3').focus();</script>" + 
			"</form><body></html>";
	
	private static final String ERROR_MESSAGE = "<label style=\"color:red;display: inline;\">Logon failed, please provide a valid user Id and password.</label>";


	/** {@inheritDoc} */
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		String html = null;
		BufferedOutputStream out = null;

		// The content type and character encoding are set before the output stream is taken. The
		// page is then written as bytes in the WebConstants.ISO88591 charset.
		resp.setContentType(WebConstants.CONTENT_TYPE_TEXT_HTML_CHARSET_UTF8);
		resp.setCharacterEncoding(WebConstants.UTF8);
		out = new BufferedOutputStream(resp.getOutputStream());
		html = getHTML(req, resp);
		out.write(html.getBytes(WebConstants.ISO88591));
		out.flush();
		out.close();
	}


	private String getHTML(final HttpServletRequest req, final HttpServletResponse resp) {
		String error = null;
		// A missing error parameter is null, so equalsIgnoreCase returns false and a first visit
		// shows no error label. Only a value that matches WebConstants.TRUE, ignoring case, shows
		// ERROR_MESSAGE.
		if (WebConstants.TRUE.equalsIgnoreCase(req.getParameter(WebConstants.ERROR))) {
			error = ERROR_MESSAGE;
		} else {
			error = WebConstants.EMPTY;
		}
		return getLogonIdEditableHTML(req, error);
	}


	/**
	 * Generate the HTML of the logon page.
	 * This page is reached when the user surfs to [context root]/logon.
	 *
	 * @param req the servlet request
	 * @param error the error message to show, or an empty string
	 * @return the HTML content of the logon page
	 */
	private String getLogonIdEditableHTML(final HttpServletRequest req, 
			final String error) {

		final StringBuilder logonHtmlContentBuilder = new StringBuilder();
		
		// The appends follow the fragment boundaries: PART1, the error, PART2, then the scheme,
		// the separator and the helpBean URL, then PART3. Changing this order would break both the
		// markup and the script.
		logonHtmlContentBuilder
		.append(LOGON_PAGE_CONTENT_PART1)
		.append(error)
		.append(LOGON_PAGE_CONTENT_PART2)
		.append(req.getScheme()).append(WebConstants.COLON_SLASH_SLASH).append(helpBean.getLogonHelpURL(req))
		.append(LOGON_PAGE_CONTENT_PART3);
		return logonHtmlContentBuilder.toString();
	}
}
