/*
 * Handles a PrimeFaces upload event in two independent steps: virus-scanning the uploaded bytes
 * and writing them to disk. scanFile hands the file name and in-memory contents to VirusScanUtil.
 * It turns missing-directory and missing-script failures into VirusScanErrorException, so callers
 * deal with only two checked exceptions. storeFile writes the same contents under a destination
 * path and closes the stream in all cases.
 */
package garmevik.webutillib.util;

import garmevik.coreutillib.util.FileUtil;
import garmevik.coreutillib.virusscan.VirusFoundException;
import garmevik.coreutillib.virusscan.VirusScanDirectoryNotExistsException;
import garmevik.coreutillib.virusscan.VirusScanErrorException;
import garmevik.coreutillib.virusscan.VirusScanScriptNotExistsException;
import garmevik.coreutillib.virusscan.VirusScanUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileUpload Util
 * 
 */
public class FileUploadUtil {

    /** Logger */
    private static final Logger LOG = LoggerFactory
            .getLogger(FileUploadUtil.class);

    private FileUploadUtil() {
    }

    /**
     * Scan a file for virus
     * 
     * @param event
     * @throws VirusFoundException
     * @throws VirusScanErrorException
     */
    public static void scanFile(FileUploadEvent event)
            throws VirusFoundException, VirusScanErrorException {
        // Delegates with the fixed scan option "c".
        scanFile(event, "c");
    }

    /**
     * Scan a file for virus
     * 
     * @param event
     * @param scanOption
     * @throws VirusFoundException
     * @throws VirusScanErrorException
     */
    public static void scanFile(FileUploadEvent event, String scanOption)
            throws VirusFoundException, VirusScanErrorException {
        try {
            UploadedFile item = event.getFile();
            // Get a instance of the Virus Scan Util
            VirusScanUtil vUtil = new VirusScanUtil();

            // The whole upload is already held in memory and is only wrapped as a stream. A
            // VirusFoundException from the scan is not caught and reaches the caller unchanged.
            vUtil.scanInputStream(item.getFileName(), new ByteArrayInputStream(
                    item.getContents()), scanOption);
        } catch (VirusScanDirectoryNotExistsException ex) {
            LOG.debug("Exception occured : " + ex.getMessage(), ex);
            // Only the message is carried over; the original stack trace is kept solely in the
            // debug log.
            throw new VirusScanErrorException(ex.getMessage());
        } catch (VirusScanScriptNotExistsException ex) {
            LOG.debug("Exception occured : " + ex.getMessage(), ex);
            throw new VirusScanErrorException(ex.getMessage());
        }
    }

    /**
     * Store a file
     * 
     * @param event
     * @param destPath
     * @throws IOException
     * @throws Exception
     */
    public static void storeFile(FileUploadEvent event, String destPath)
            throws IOException, Exception {
        FileOutputStream fos = null;
        try {
            UploadedFile item = event.getFile();
            // destPath is joined by plain concatenation, so it must end with a separator:
            // "/data/in" plus "a.pdf" yields "/data/ina.pdf". An existing file at that path is
            // overwritten.
            fos = new FileOutputStream(destPath
                    + FileUtil.getName(item.getFileName()));
            fos.write(item.getContents());
        } catch (IOException ex) {
            LOG.debug("Exception occured while storing the uploaded file : "
                    + ex.getMessage());
            // The original exception is rethrown after logging.
            throw ex;
        } catch (Exception ex) {
            LOG.debug("FileUpload failed : " + ex.getMessage());
            throw ex;
        } finally {
            // A failure while closing is logged rather than thrown, so it cannot replace an
            // exception already thrown from the try block.
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception ex) {
                LOG.debug("Exception occured while closing the stream : "
                        + ex.getMessage(), ex);
            }
        }
    }
}
