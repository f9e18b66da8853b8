package garmevik.coreutillib.exception;

/**
 * Stand-in for the core library's application exception.
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppException() {
		super();
	}

	public AppException(Throwable cause) {
		super(cause);
	}
}
