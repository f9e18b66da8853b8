package garmevik.coreutillib.util;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;

/**
 * Stand-in for the core library's location lookup: this server is in a store when the settings
 * store holds location_store_id.
 */
public class LocationUtil {

	private static final String STORE_ID_KEY = "location_store_id";

	public boolean isStore() {
		try {
			return getStoreId() != null;
		} catch (AssException e) {
			return false;
		}
	}

	public String getStoreId() throws AssException {
		return AssToolUtil.getNonSecureValue(STORE_ID_KEY);
	}
}
