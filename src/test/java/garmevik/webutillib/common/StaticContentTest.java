/*
 * Checks where the static-content beans point. Outside development, the base comes from the
 * infosite JNDI names: the internal site with https for internal requests, and the external site
 * without a scheme otherwise. The application bean adds the application name, found under either
 * JNDI name. A second test checks that the domain falls back to the default when the settings file
 * lacks it.
 */
package garmevik.webutillib.common;

import static org.junit.Assert.assertEquals;

import garmevik.coreutillib.security.ass.AssToolUtil;
import garmevik.webutillib.Faces;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class StaticContentTest {

	@After
	public void done() {
		Faces.done();
		// The promotion level is a JVM-wide property, so it is cleared after each test.
		System.clearProperty("garmevik.promotionlevel");
	}

	@Test
	public void outsideDevelopmentTheBaseComesFromTheInfosite() {
		// Set before the beans are prepared.
		System.setProperty("garmevik.promotionlevel", "test");
		CentralizedStaticDataBean frame = new CentralizedStaticDataBean();
		frame.prepare();
		AppCentralizedStaticDataBean application = new AppCentralizedStaticDataBean();
		application.prepare();

		// The request is installed after prepare(), and the results change between requests, so
		// the internal or external choice is made on each call.
		Faces.request("internal");
		assertEquals("https://info.internal.example/static/web/3.0/css/test.css",
				frame.getCentralStaticResourcePath("css", "test.css"));
		assertEquals("https://info.internal.example/static/webutillib/css/test.css",
				application.getCentralStaticResourcePath("css", "test.css"));
		assertEquals("https://info.internal.example/static/shared/images/logo.png",
				application.getCentralStaticResourcePath("shared", "images", "logo.png"));
		// Moves the application name to java:comp/env to show that the bean also finds it there;
		// the finally block moves it back for other tests that share the map.
		Faces.JNDI.put("java:comp/env/AppName", Faces.JNDI.remove("java:app/AppName"));
		try {
			assertEquals("https://info.internal.example/static/webutillib/css/test.css",
					application.getCentralStaticResourcePath("css", "test.css"));
		} finally {
			Faces.JNDI.put("java:app/AppName", Faces.JNDI.remove("java:comp/env/AppName"));
		}
		Faces.request("external");
		assertEquals("info.example/static/web/3.0/css/test.css", frame.getCentralStaticResourcePath("css", "test.css"));
		assertEquals("localhost", frame.getDomain());
	}

	@Test
	public void domainDefaultsWithoutTheSetting() throws Exception {
		// Saved so that the finally block can restore the real settings file and re-read it.
		String settings = System.getProperty(AssToolUtil.FILE_PROPERTY);
		File empty = File.createTempFile("ass", ".properties");
		try {
			System.setProperty(AssToolUtil.FILE_PROPERTY, empty.getPath());
			// Re-read so that the empty file takes effect before the bean is prepared.
			AssToolUtil.refreshCache();
			CentralizedStaticDataBean bean = new CentralizedStaticDataBean();
			bean.prepare();
			assertEquals(WebConstants.JAVA_INTRANET_DEFAULT_DOMAIN_NAME, bean.getDomain());
		} finally {
			System.setProperty(AssToolUtil.FILE_PROPERTY, settings);
			AssToolUtil.refreshCache();
			Files.delete(empty.toPath());
		}
	}
}
