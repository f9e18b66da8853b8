package garmevik.coreutillib.virusscan;

/**
 * Stand-in for the core library's virus scan exception: the scan directory does not exist.
 */
public class VirusScanDirectoryNotExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public VirusScanDirectoryNotExistsException(String message) {
		super(message);
	}
}
