package garmevik.coreutillib.util;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;

/**
 * Stand-in for the core library's logon helper: the cookie domain comes from the settings store.
 */
public class LogonUtil {

	public String getDomain() throws AssException {
		return AssToolUtil.getNonSecureValue("java_intranet_domain_name");
	}
}
