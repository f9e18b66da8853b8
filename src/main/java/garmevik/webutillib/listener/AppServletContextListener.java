/*
 * Hooks servlet context startup to run SecurityConfig.initialize with the application's servlet
 * context, logging before and after it; shutdown only writes a log line.
 */
package garmevik.webutillib.listener;

import garmevik.webutillib.security.SecurityConfig;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppServletContextListener implements ServletContextListener {

	private final static Logger LOGGER = LoggerFactory.getLogger(AppServletContextListener.class);

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		LOGGER.info("Initializing context");
		// Runs once per context start; if it throws, the completion message below is not logged.
		SecurityConfig.initialize(servletContextEvent.getServletContext());
		LOGGER.info("Application context initialized");
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		LOGGER.info("Application context destroyed");
	}

}
