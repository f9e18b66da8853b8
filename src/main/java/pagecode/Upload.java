/*
 * Backs the upload example page. It holds the submitted name and hands out its validator. It
 * handles each uploaded file by first scanning it for viruses, then storing it under the folder
 * named in the settings store, and it turns the outcome or any failure into a message on the file
 * field. The back action returns to the index page with a redirect.
 */
package pagecode;

import garmevik.coreutillib.security.ass.AssToolUtil;
import garmevik.coreutillib.virusscan.VirusFoundException;
import garmevik.coreutillib.virusscan.VirusScanErrorException;
import garmevik.webutillib.util.FacesUtil;
import garmevik.webutillib.util.FileUploadUtil;
import garmevik.webutillib.util.MessageUtil;
import garmevik.webutillib.util.NavigationUtil;

import java.io.File;

import javax.enterprise.context.RequestScoped;
import javax.faces.application.FacesMessage;
import javax.faces.validator.Validator;
import javax.inject.Named;

import org.primefaces.event.FileUploadEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Page Code Class : Upload
 * Page            : upload.xhtml, an example of the helper calls for application code
 * 
 */
@Named
@RequestScoped
public class Upload extends PageCodeBase {

	/**
	 * Base name of the resource bundle for this page's messages, which NameValidator also uses.
	 */
	public static final String BUNDLE = "pagecode.upload";

	/** Settings store key of the folder the uploaded files are stored in */
	private static final String UPLOAD_DIRECTORY = "upload_directory";

	private static final Logger LOG = LoggerFactory.getLogger(Upload.class);

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Each call builds a new validator instance.
	 */
	public Validator getNameValidator() {
		return new NameValidator();
	}

	/**
	 * Scans the uploaded file, stores it when it is clean and reports the outcome at the upload.
	 */
	public void handleFileUpload(FileUploadEvent event) {
		// Messages are attached to the file component's client id, so they belong to the upload
		// field rather than to the page as a whole.
		String clientId = FacesUtil.getClientId("file");
		// Held in an array because the message helper takes its parameters as an Object array.
		Object[] fileName = { event.getFile().getFileName() };
		try {
			// Scanning comes before storing, so a VirusFoundException skips the store step
			// entirely.
			FileUploadUtil.scanFile(event);
			File directory = new File(AssToolUtil.getNonSecureValue(UPLOAD_DIRECTORY));
			// Creates the folder and any missing parent folders; the boolean result is not
			// checked.
			directory.mkdirs();
			// The trailing separator turns the folder into a path prefix, for example
			// "/data/upload" becomes "/data/upload/".
			FileUploadUtil.storeFile(event, directory.getPath() + File.separator);
			MessageUtil.showFieldMsgWithParams("upload_stored", BUNDLE, FacesMessage.SEVERITY_INFO, false, clientId,
					fileName);
		} catch (VirusFoundException e) {
			MessageUtil.showFieldMsgWithParams("upload_virus", BUNDLE, FacesMessage.SEVERITY_ERROR, false, clientId,
					fileName);
		} catch (VirusScanErrorException e) {
			// A scan error shows the exception's message instead of the file name.
			MessageUtil.showFieldMsgWithParams("upload_scan_error", BUNDLE, FacesMessage.SEVERITY_ERROR, false,
					clientId, new Object[] { e.getMessage() });
		} catch (Exception e) {
			// Only unexpected failures are logged here; virus and scan-error outcomes are reported
			// to the user alone.
			LOG.error(e.getMessage(), e);
			MessageUtil.showFieldMsgWithParams("upload_failed", BUNDLE, FacesMessage.SEVERITY_ERROR, false, clientId,
					fileName);
		}
	}

	public void back() {
		NavigationUtil.performNavigation("/index?faces-redirect=true");
	}
}
