package garmevik.coreutillib.security.ass;

/**
 * Stand-in for the core library's settings store exception: a setting could not be read.
 */
public class AssException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssException(String message) {
		super(message);
	}

	public AssException(String message, Throwable cause) {
		super(message, cause);
	}
}
