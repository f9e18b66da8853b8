package garmevik.webutillib.common;

import garmevik.coreutillib.system.PromotionLevel;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.faces.application.Resource;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@Named
public class AppCentralizedStaticDataBean extends CentralizedStaticDataBean {
	private static final long serialVersionUID = 1L;
	/**
	 * This logger is registered under the parent class name, so its output appears under
	 * CentralizedStaticDataBean.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(CentralizedStaticDataBean.class);
	
	/* (non-Javadoc)
	 * @see garmevik.webutillib.common.CentralizedStaticDataBean#prepare()
	 */
	@Override
	@PostConstruct    
    protected void prepare() {
		super.prepare();
    }

	/**
	 * @param resourceType  The type i.e js/css etc
	 * @param resource The application resource
	 *
	 * @return dynamic URL of static content
	 */
	@Override
    public String getCentralStaticResourcePath(String resourceType,String resource) {
		// For example "css" and "role.style.css" give "css/role.style.css".
		String resTypIncRes=resourceType+"/"+resource; 
		StringBuilder resTypeFolderurl=new StringBuilder();
		String applicationName = null;
		
		try {
			InitialContext ic = new InitialContext();
			//The AppName is looked up in the application namespace, then in the component environment
			try {
				applicationName  = (String)ic.lookup("java:app/AppName");
			} catch (NamingException e) {
				LOG.debug(e.toString(),e);
			}
			// The component environment is tried when the application namespace yields null or
			// does not hold the name.
			if(applicationName==null){
				applicationName  = (String)ic.lookup("java:comp/env/AppName");
			}
		} catch (NamingException e) {
			LOG.error(e.toString(),e);
		}
		
		// In ontw the JSF resource handler builds the URL, using the application name as library;
		// elsewhere the path is built as external or intranet base + "static/" + appName + "/" +
		// type/resource.
		if(PromotionLevel.is(PromotionLevel.ontw)) {
			resTypeFolderurl.append(resUrlsInDevMode(resTypIncRes,applicationName));
		}else{
			resTypeFolderurl.append(applicationCentralStatContLoc());
			resTypeFolderurl.append(applicationName);
			resTypeFolderurl.append(WebConstants.URI_RELATIVE_SEPARATOR);
			resTypeFolderurl.append(resTypIncRes);
		}		
    	return resTypeFolderurl.toString();
    }
	
	/**
	* used for DEV purpose. This function will be called when the promotion level is ontw
	* 
	* @param resourceIncType it is complete part of resource which contain the type of resource and resource name
	*		 for example:- getCentralStaticResourcePath("css","role.style.css");  
	*/
	private String resUrlsInDevMode(String resourceIncType,String libraryname) {
		FacesContext context = FacesContext.getCurrentInstance();		
	    // createResource returns null when no such resource exists in that library, and
	    // getRequestPath then throws.
	    Resource resource = context.getApplication().getResourceHandler().createResource(resourceIncType,libraryname);
	    return resource.getRequestPath();
	}
	
	/**
	 * @param rootDirec  The directory and subdirectory of the root path for the configuration folder on Central static
	 * @param resourceType  The type i.e js/css etc
	 * @param resource The application resource
	 *
	 * @return dynamic URL of static content
	 */
    public String getCentralStaticResourcePath(String rootDirec, String resourceType,String resource) {
		String resTypIncRes=resourceType+"/"+resource; 
		StringBuilder resTypeFolderurl=new StringBuilder();
		if(PromotionLevel.is(PromotionLevel.ontw)) {
			resTypeFolderurl.append(resUrlsInDevMode(resTypIncRes,rootDirec));
		}else{
			resTypeFolderurl.append(applicationCentralStatContLoc());
			resTypeFolderurl.append(rootDirec);
			resTypeFolderurl.append(WebConstants.URI_RELATIVE_SEPARATOR);
			resTypeFolderurl.append(resTypIncRes);
		}	
    	return resTypeFolderurl.toString();
    }
	
	private String applicationCentralStatContLoc() {
		StringBuilder staticContentPath=new StringBuilder();
		staticContentPath.append(getStaticContentURL(true));
		staticContentPath.append(WebConstants.STATIC_CONTENT_PATH_AFTER_CONTEXT_APPLICATIOM);
		return staticContentPath.toString();
	}
	
	

}
