package garmevik.coreutillib.virusscan;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Stand-in for the core library's virus scan: the stream is written to a file in the directory
 * virusscan_directory and the script virusscan_script is run as "script option file"; exit 1
 * means a virus was found, any other non-zero exit a scan error.
 */
public class VirusScanUtil {

	public void scanInputStream(String name, InputStream in, String option) throws VirusFoundException,
			VirusScanErrorException, VirusScanDirectoryNotExistsException, VirusScanScriptNotExistsException {
		File directory = new File(setting("virusscan_directory"));
		if (!directory.isDirectory()) {
			throw new VirusScanDirectoryNotExistsException("Scan directory " + directory + " does not exist");
		}
		File script = new File(setting("virusscan_script"));
		if (!script.isFile()) {
			throw new VirusScanScriptNotExistsException("Scan script " + script + " does not exist");
		}
		File file = null;
		try {
			file = File.createTempFile("scan", ".tmp", directory);
			Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			Process process = new ProcessBuilder(script.getAbsolutePath(), option, file.getAbsolutePath())
					.redirectErrorStream(true).start();
			int exit = process.waitFor();
			if (exit == 1) {
				throw new VirusFoundException("Virus found in " + name);
			} else if (exit != 0) {
				throw new VirusScanErrorException("Scan of " + name + " failed with exit code " + exit);
			}
		} catch (IOException e) {
			throw new VirusScanErrorException("Scan of " + name + " failed: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new VirusScanErrorException("Scan of " + name + " interrupted");
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	private static String setting(String key) throws VirusScanErrorException {
		try {
			return AssToolUtil.getNonSecureValue(key);
		} catch (AssException e) {
			throw new VirusScanErrorException(e.getMessage());
		}
	}
}
