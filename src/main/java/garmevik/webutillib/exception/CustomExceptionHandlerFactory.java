package garmevik.webutillib.exception;

import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerFactory;

/**
 * Exception handler factory, registered in the library's faces-config.xml, that wraps the
 * parent's exception handler in a {@link CustomExceptionHandler}.
 */
public class CustomExceptionHandlerFactory extends ExceptionHandlerFactory {

	public CustomExceptionHandlerFactory(ExceptionHandlerFactory wrapped) {
		super(wrapped);
	}

	@Override
	public ExceptionHandler getExceptionHandler() {
		// Each call builds a new handler around whatever the parent factory returns, so the
		// parent's handling stays underneath the custom one.
		return new CustomExceptionHandler(getWrapped().getExceptionHandler());
	}
}
