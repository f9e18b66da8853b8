package garmevik.coreutillib.virusscan;

/**
 * Stand-in for the core library's virus scan exception: the scan script does not exist.
 */
public class VirusScanScriptNotExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public VirusScanScriptNotExistsException(String message) {
		super(message);
	}
}
