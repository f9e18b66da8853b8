/*
 * Checks that MessageUtil.getMessage runs the bundle text through MessageFormat only when
 * arguments are given: {0} is filled and '' becomes one apostrophe, while null arguments give back
 * the text exactly as stored.
 */
package garmevik.webutillib.util;

import static org.junit.Assert.assertEquals;

import garmevik.webutillib.Faces;

import org.junit.After;
import org.junit.Test;

public class MessageUtilTest {

	@After
	public void done() {
		Faces.done();
	}

	@Test
	public void messagesWithParametersGoThroughMessageFormat() {
		Faces.request(null);
		assertEquals("File a.txt holds a virus: it isn't stored.",
				MessageUtil.getMessage("upload_virus", "pagecode.upload", new Object[] { "a.txt" }));
		assertEquals("File {0} holds a virus: it isn''t stored.",
				MessageUtil.getMessage("upload_virus", "pagecode.upload", null));
	}
}
