/*
 * Holds shared string constants for URLs, configuration keys, LDAP attribute names and PrimeFaces
 * dialog scripts, in a class that cannot be instantiated. It also holds the options map, which a
 * static block fills with default dialog settings when the class is loaded.
 */
package garmevik.webutillib.common;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class contains the constants offered by the web layer. Expansion of this
 * class is done on a need basis.
 * Note : Please add new constants always at the end of the file
 * </p>
 */

public class WebConstants
{
	/**
	 * This is a mutable static map shared by all users of the class. Keys are the DIALOG_ATTR_*
	 * names, and values are Boolean or Integer.
	 */
	public static Map<String, Object> options = new HashMap<>();

    public static final String COMMA = ",";
    public static final String LDAP_ATTR_START_NAME = "CN=";
    public static final String LDAP_ATTR_MASK_NAME = "MASKS";
    public static final String LDAP_ATTR_PROFILE_NAME = "PROFILES";
    public static final String VISITOR = "Visitor";
	public static final String F_UNKEY ="f_unKey";
	public static final String SHOP_USER_ID ="shopUserId";
	public static final String EQUAL = "=";
	public static final String FORWARD_SLASH = "/";
	public static final String COLON_SLASH_SLASH = "://";
	public static final String CONTENT_TYPE_TEXT_HTML_CHARSET_UTF8 = "text/html;charset=UTF-8";
	public static final String UTF8 = "UTF-8";
	public static final String ISO88591 = "ISO-8859-1";
	
	public static final String ERROR="error";
	public static final String TRUE="true";
	public static final String EMPTY="";
	public static final String LANG_NL="NL";
	public static final String LANG_EN="EN";	
	
	// Monitoring constants
	public static final String COLR_BRANCH_SETTING_ATTR = "colr-BranchSetting";
	
	// Navigation Support
	public static final String VIEWMAP = "viewmap";
	
	//Constants for Help Links
    public static final String KEY_JNDI_GENERAL_HELP = "garmevik/infosite";
    public static final String KEY_JNDI_GENERAL_HELP_EXTERNAL = "garmevik/infosite_external";
    
    /**
     * These three are configuration keys passed to AssToolUtil.getNonSecureValue. They are not
     * header names or values themselves.
     */
    public static final String JAVA_REQUEST_LOCATION_HEADER = "java_request_location_header";
    public static final String JAVA_REQUEST_LOCATION_INTERNAL = "java_request_location_internal";
    public static final String JAVA_INTRANET_DOMAIN_NAME = "java_intranet_domain_name";
    /**
     * Fallback domain, used only when the configured domain name cannot be read.
     */
    public static final String JAVA_INTRANET_DEFAULT_DOMAIN_NAME = "corp.example";
    /**
     * Both path prefixes end in a slash, so callers append a version or an application name
     * directly after them.
     */
    public static final String STATIC_CONTENT_PATH_AFTER_CONTEXT = "static/web/";
    public static final String STATIC_CONTENT_PATH_AFTER_CONTEXT_APPLICATIOM = "static/";
    public static final String URI_SCHEME_SEPARATOR = "://";
    public static final String URI_RELATIVE_SEPARATOR = "/";
    
    //Dialog constants
    public static final String DIALOG_ATTR_ID = "id";
    public static final String DIALOG_ATTR_MODAL = "modal";
    public static final String DIALOG_ATTR_DRAGGABLE = "draggable";
    public static final String DIALOG_ATTR_RESIZABLE = "resizable";
    public static final String DIALOG_ATTR_CONTENT_WIDTH = "contentWidth";
    public static final String DIALOG_ATTR_CONTENT_HEIGHT = "contentHeight";
    public static final String DIALOG_ATTR_INCLUDE_VIEW_PARAMS = "includeViewParams";
	public static final String VIEW_NAME_OR_RESOURCE_URL = "viewNameOrResourcelUrl";

	/**
	 * Each fragment carries its own quotes and commas. For example, PF_OPEN_DIALOG_KEY +
	 * "/p.xhtml" + PF_DIALOG_CID gives PrimeFaces.openDialog({url:'/p.xhtml',pfdlgcid:'.
	 */
	public static final String PF_OPEN_DIALOG_KEY = "PrimeFaces.openDialog({url:'";
	public static final String PF_DIALOG_CID = "',pfdlgcid:'";
	public static final String SOURCE_COMPONENT_ID = "',sourceComponentId:'";
	public static final String SOURCE_WIDGET = ",sourceWidget:PF('";
	public static final String OPTIONS = ",options:{";
	/**
	 * Closes the options object, then the argument object, then the call.
	 */
	public static final String FLOWER_BRACES_CLOSE = "}});";
	public static final String COLON = ":";
	public static final String SINGLE_QUOTE_BRACE_CLOSE = "')";
	public static final String SINGLE_QUOTE = "'";

	public static final String REMOTE_NAVIGATION	= "RemoteNavigation";


	// Default options for opening a dialog
	static {
		// The map was created empty just above, so after this line it holds exactly the six
		// defaults below.
		options.clear();
		options.put(DIALOG_ATTR_MODAL, true);
		options.put(DIALOG_ATTR_DRAGGABLE, false);
		options.put(DIALOG_ATTR_RESIZABLE, false);
		// The values are autoboxed to Integer: 1200 for width and 800 for height.
		options.put(DIALOG_ATTR_CONTENT_WIDTH, 1200);
		options.put(DIALOG_ATTR_CONTENT_HEIGHT, 800);
		options.put(DIALOG_ATTR_INCLUDE_VIEW_PARAMS, true);
	}
	
    /**
     * A private constructor, so the class is used only through its static members.
     */
    private WebConstants()
    {
        
    }    
}
