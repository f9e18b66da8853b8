package garmevik.coreutillib.util;

/**
 * Stand-in for the core library's file helper.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * @return the part of the path after the last / or \
	 */
	public static String getName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
