/*
 * Holds two kinds of constants, each with its text in value: property keys that SecurityConfig
 * reads from the settings file, and regular expressions that it compiles for XSS checks.
 */
package garmevik.webutillib.security;

public enum SecurityEnum {
	
	DO_NOT_ALLOW_FROM_FRAMES("garmevik.security.doNotAllowFromFrames"),
	X_FRAME_OPTIONS("garmevik.security.xFrameOptions"),
	CONTENT_SECURITY_POLICY("garmevik.security.contentSecurityPolicy"),
	DO_NOT_CACHE_DYNAMIC_PAGES("garmevik.security.doNotCacheDynamicPages"),
	COOKIE_ENCRYPT_DECRYPT("garmevik.security.cookieEncryptDecrypt"),
	BLOCK_MODE("garmevik.security.block.mode"),
	ALLOW_TECHNICAL_USER_ACCESS("garmevik.security.allowTechnicalUserAccess"),
	WELCOME_PAGE("garmevik.security.welcomePage"),
	HITS("garmevik.security.requestRateThrottle.hits"),
	PERIOD("garmevik.security.requestRateThrottle.period"),
	SCRIPT_PATTERN("(.*?)<script>(.*?)</script>(.*?)"),
	/**
	 * The [\r\n]* parts allow line breaks on either side of the equals sign.
	 */
	SRC_SINGLEQUOTE_PATTERN("(.*?)src[\r\n]*=[\r\n]*\\\'(.*?)\\\'(.*?)"),
	SRC_DOUBLEQUOTE_PATTERN ("(.*?)src[\r\n]*=[\r\n]*\\\"(.*?)\\\"(.*?)"),
	SCRIPT_START_PATTERN("(.*?)<script(.*?)>(.*?)"),
	SCRIPT_END_PATTERN("(.*?)</script>(.*?)"),
	EXPRESSION_PATTERN("(.*?)expression\\((.*?)\\)(.*?)"),
	EVAL_EXPRESSION_PATTERN("(.*?)eval\\((.*?)\\)(.*?)"),
	JAVASCRIPT_EXPRESSION_PATTERN("(.*?)javascript:(.*?)"),
	VBSCRIPTEXPRESSION_PATTERN("(.*?)vbscript:(.*?)"),
	ONLOAD_EXPRESSION_PATTERN("(.*?)onload(.*?)=(.*?)"),
	IFRAME_EXPRESSION_PATTERN("(.*?)<iframe(.*?)>(.*?)");

	
	
	private String value;
	
	private SecurityEnum(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Linear search by exact, case-sensitive text over all constants. It returns null when nothing
	 * matches, and SecurityConfig treats that as an unknown key.
	 */
	public static SecurityEnum getEnum(String value) {
		for (SecurityEnum securityEnum : SecurityEnum.values()) {
			if (securityEnum.getValue().equals(value)) {
				return securityEnum;
			}
		}
		return null;
	}
	
}
