/*
 * Builds URLs for static resources such as CSS, JavaScript and images, and holds related settings.
 * Once the bean is constructed, prepare looks up the intranet and external base URLs and reads the
 * frame version from the jar manifest, but only when the promotion level is not ontw. It then
 * reads the domain name. In ontw, resource paths come from the JSF resource handler. Otherwise
 * getStaticContentURL picks the intranet or external base from a request header, and
 * getCentralStaticResourcePath appends the static path, the version and the resource to it.
 */
package garmevik.webutillib.common;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;
import garmevik.coreutillib.system.PromotionLevel;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.application.Resource;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class helps us get static content URL. The static content URL is configurable.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
@ApplicationScoped
@Named
public class CentralizedStaticDataBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(CentralizedStaticDataBean.class);
	public static final String       NAMING_PROVIDER                          = "corbaloc:rir:/NameServiceCellPersistentRoot";

	public static final String IMAGES = "images";
	public static final String CSS = "css";
	public static final String JAVASCRIPT = "javascript";
	public static final String CLASS_EXTENSION = ".class";
	public static final String MANIFEST_PATH = "/META-INF/MANIFEST.MF";

	public static final String DEFAULT_SPECIFICATION_VER = "3.0";
	public static final String SPECIFICATION_VER = "Specification-Version";

	
	/**
	 * Set only by prepare, and only outside ontw, so it stays null during development.
	 */
	private String currentFrameVersion;
	private String intranetAppUrl;
	private String externalAppUrl;
	/**
	 * These three start as the constants above and are exposed only through getters.
	 */
	private String images = IMAGES;
	private String css = CSS;
	private String javascript = JAVASCRIPT;
	private String domain;
	/**
	 * Looks up the static content URLs and the frame version outside development,
	 * and the intranet domain name.
	 */
	@PostConstruct    
	protected void prepare() {
		
		// Development resolves resources through JSF, so the remote URLs and the manifest version
		// are not needed there.
		if(!PromotionLevel.is(PromotionLevel.ontw)) {			
			initializeIntExtWebSerUrls();
			currentFrameVersion = getFrameVersion();
		}
		// This runs at every promotion level, unlike the two lookups above.
		domain = getDomainNameFromAss();
	}	


	private String frameCentralStatContLoc() {
		StringBuilder staticContentPath=new StringBuilder();
		// Passing true adds the request scheme when the base is the intranet one.
		staticContentPath.append(getStaticContentURL(true));
		staticContentPath.append(WebConstants.STATIC_CONTENT_PATH_AFTER_CONTEXT);

		return staticContentPath.toString();
	}

	private String getFrameVersion() {
		String defVer = DEFAULT_SPECIFICATION_VER;
		try {
			Class<CentralizedStaticDataBean> clazz = CentralizedStaticDataBean.class;
			String className = clazz.getSimpleName() + CLASS_EXTENSION;
			// getResource with a bare simple name resolves inside this class's package, so inside
			// a jar the result looks like
			// jar:file:/x/lib.jar!/garmevik/webutillib/common/CentralizedStaticDataBean.class.
			String classPath = clazz.getResource(className).toString();
			// Keeping everything up to and including the last "!" gives
			// jar:file:/x/lib.jar!/META-INF/MANIFEST.MF. With no "!", lastIndexOf returns -1, the
			// prefix is empty, new URL then throws, and the catch returns "3.0".
			String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + MANIFEST_PATH;
			Manifest manifest;
			try (InputStream manifestStream = new URL(manifestPath).openStream()) {
				manifest = new Manifest(manifestStream);
			}
			Attributes attr = manifest.getMainAttributes();
			defVer = attr.getValue(SPECIFICATION_VER);
			
			// A manifest without a Specification-Version attribute also falls back to "3.0".
			if(defVer == null) {
				defVer = DEFAULT_SPECIFICATION_VER;
			}		
			LOG.debug("The specification version + the static content folder name" + defVer);
			return defVer;
		} catch (Exception e) {
			LOG.warn("Problem in retrieving the manifest file of this jar. Static Content from 2.5 is being used");
			return defVer;
		}

	}

	/**
	 * @param resourceType  The type i.e js/css etc
	 * @param resource The application resource
	 *
	 * @return dynamic URL of static content
	 */
	public String getCentralStaticResourcePath(String resourceType,String resource){
		String resTypIncRes=resourceType+"/"+resource; 
		StringBuilder resTypeFolderurl=new StringBuilder();
		if(PromotionLevel.is(PromotionLevel.ontw)) {
			resTypeFolderurl.append(resUrlsInDevMode(resTypIncRes));
		}else{
			resTypeFolderurl.append(frameCentralStatContLoc());
			resTypeFolderurl.append(currentFrameVersion);
			resTypeFolderurl.append(WebConstants.URI_RELATIVE_SEPARATOR);
			resTypeFolderurl.append(resTypIncRes);
		}
		return resTypeFolderurl.toString();
	}

	/**
	* used for DEV purpose. This function will be called when the promotion level is ontw
	* @param resourceIncType it is complete part of resource which contain the type of resource and resource name
	*		 for example:- getCentralStaticResourcePath("css","role.style.css");  
	*/
	protected String resUrlsInDevMode(String resourceIncType) {
		FacesContext context = FacesContext.getCurrentInstance();
	    // The combined type/name string is passed as the resource name, with no library.
	    Resource resource = context.getApplication().getResourceHandler().createResource(resourceIncType); 
		return resource.getRequestPath();
	}

	private void initializeIntExtWebSerUrls() {
		// Both fields are filled from JNDI. Each one is an empty string if its lookup fails.
		intranetAppUrl = performLookup(WebConstants.KEY_JNDI_GENERAL_HELP);
		externalAppUrl = performLookup(WebConstants.KEY_JNDI_GENERAL_HELP_EXTERNAL);
	}
	
	private String performLookup(String key) {
		String generalURL="";
		try {
			// Every call builds its own InitialContext, with the provider URL set to the fixed
			// NAMING_PROVIDER.
			Hashtable<String,String> env=new Hashtable<>();
			env.put(Context.PROVIDER_URL, NAMING_PROVIDER);
			InitialContext ic=new InitialContext(env);
			generalURL= (String) ic.lookup(key);
		}catch (NamingException e) {
			LOG.error("[CentralizedStaticDataBean] Exception occured during lookup. Key is===>" + key + "====error message===>" + e.getMessage(),e);
		}
		
		return  generalURL;
	}

	public String getStaticContentURL(boolean prefixScheme){
		StringBuilder result = new StringBuilder();
		String locationHeader = null;
		try {
			// The header's name is not hard-coded. It is read from configuration under the key
			// JAVA_REQUEST_LOCATION_HEADER, and then that header is read from the current request.
			locationHeader=((HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest()).getHeader(AssToolUtil.getNonSecureValue(WebConstants.JAVA_REQUEST_LOCATION_HEADER));
		} catch (AssException e) {
			LOG.error("[CentralizedStaticDataBean - getURL] Failed to retrieve location header name present in key : " + WebConstants.JAVA_REQUEST_LOCATION_HEADER, e);
		}
		try {
			// A missing header leaves locationHeader null, equalsIgnoreCase returns false, and the
			// external base is used. Only the intranet branch can add the scheme.
			if(AssToolUtil.getNonSecureValue(WebConstants.JAVA_REQUEST_LOCATION_INTERNAL).equalsIgnoreCase(locationHeader)){
				
				FacesContext fc = FacesContext.getCurrentInstance();
				if(prefixScheme){
					result.append(fc.getExternalContext().getRequestScheme());
					result.append(WebConstants.URI_SCHEME_SEPARATOR);
				}
				result.append(intranetAppUrl);
				result.append(WebConstants.URI_RELATIVE_SEPARATOR);
			}else {
				result.append(externalAppUrl);
				result.append(WebConstants.URI_RELATIVE_SEPARATOR);
			}
		} catch (AssException e) {
			// If this lookup fails, nothing has been appended yet, so an empty string is returned.
			LOG.info("[CentralizedStaticDataBean - getURL] Failed to retrieve location header 'internal' present in key : " + WebConstants.JAVA_REQUEST_LOCATION_INTERNAL, e);
		} catch (Exception e) {
			LOG.info("[CentralizedStaticDataBean] error in getStaticContentURL():" + e.getMessage(), e);
		}
		
	   return result.toString();
	}
	

	private String getDomainNameFromAss(){		
		String domainName = null;
		try{
			domainName = AssToolUtil.getNonSecureValue(WebConstants.JAVA_INTRANET_DOMAIN_NAME);
		}catch(AssException e){
			LOG.info("[CentralizedStaticDataBean - getDomainNameFromAss] Failed to retrieve doamin name present in key : " + WebConstants.JAVA_INTRANET_DOMAIN_NAME, e);
			LOG.info("[CentralizedStaticDataBean - getDomainNameFromAss] proceeding with default value " + WebConstants.JAVA_INTRANET_DEFAULT_DOMAIN_NAME + " as domain name!!");
			// The constant default is used only when the configuration lookup throws.
			domainName = WebConstants.JAVA_INTRANET_DEFAULT_DOMAIN_NAME;
		}		
		return domainName;
	}
	
	// Getter/Setters
	public String getCurrentFrameVersion() {
		return currentFrameVersion;
	}

	public String getIntranetAppUrl() {
		return intranetAppUrl;
	}

	public String getExternalAppUrl() {
		return externalAppUrl;
	}

	public String getCss() {
		return css;
	}

	public String getJavascript() {
		return javascript;
	}

	public String getImages() {
		return images;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Overwrites the value that prepare read.
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}
}
