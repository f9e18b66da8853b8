package garmevik.coreutillib.user;

/**
 * Stand-in for the core library's exception for a user that cannot be loaded.
 */
public class UserException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserException(String message, Throwable cause) {
		super(message, cause);
	}
}
