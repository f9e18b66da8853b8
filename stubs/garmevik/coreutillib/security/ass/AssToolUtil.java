package garmevik.coreutillib.security.ass;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the core library's settings store: the values come from the properties file
 * named by the system property garmevik.ass.file, read once and again on refreshCache().
 */
public final class AssToolUtil {

	public static final String FILE_PROPERTY = "garmevik.ass.file";

	private static Properties cache;

	private AssToolUtil() {
	}

	public static String getNonSecureValue(String key) throws AssException {
		return getValue(key);
	}

	public static String getSecureValue(String key) throws AssException {
		return getValue(key);
	}

	/**
	 * Reads the settings file again, so changed values are seen afterwards.
	 */
	public static synchronized void refreshCache() throws AssException {
		String file = System.getProperty(FILE_PROPERTY);
		if (file == null) {
			throw new AssException("System property " + FILE_PROPERTY + " is not set");
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new AssException("Settings file " + file + " cannot be read", e);
		}
		cache = properties;
	}

	private static synchronized String getValue(String key) throws AssException {
		if (cache == null) {
			refreshCache();
		}
		String value = cache.getProperty(key);
		if (value == null) {
			throw new AssException("No value for key " + key);
		}
		return value.trim();
	}
}
