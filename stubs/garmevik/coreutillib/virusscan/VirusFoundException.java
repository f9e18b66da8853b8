package garmevik.coreutillib.virusscan;

/**
 * Stand-in for the core library's virus scan exception: the scan found a virus.
 */
public class VirusFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public VirusFoundException(String message) {
		super(message);
	}
}
