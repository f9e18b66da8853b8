package garmevik.coreutillib.virusscan;

/**
 * Stand-in for the core library's virus scan exception: the scan failed.
 */
public class VirusScanErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public VirusScanErrorException(String message) {
		super(message);
	}
}
