/*
 * Checks that SkinBean takes its skin from the system property garmevik.promotionlevel, and that
 * changeSkin ignores a skin it does not know.
 */
package garmevik.webutillib.skin;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class SkinBeanTest {

	@After
	public void done() {
		// Cleared after each test so the property does not reach other tests.
		System.clearProperty("garmevik.promotionlevel");
	}

	@Test
	public void skinFollowsThePromotionLevel() {
		// Each pair is a level and its expected skin: ontw maps to prod, the others to themselves.
		String[][] skins = { { "ontw", "prod" }, { "test", "test" }, { "syst", "syst" }, { "prod", "prod" } };
		for (String[] skin : skins) {
			System.setProperty("garmevik.promotionlevel", skin[0]);
			assertEquals(skin[0], skin[1], new SkinBean().getSkin());
		}
		SkinBean bean = new SkinBean();
		bean.changeSkin("syst");
		bean.changeSkin("unknown");
		assertEquals("syst", bean.getSkin());
	}
}
