/*
 * Holds the security settings that the request and response wrappers read through the shared
 * SecurityConfig instance: on/off flags, a few strings, two Integer values and eleven compiled
 * regular expressions that the request wrapper tests input values against. Each field has a plain
 * getter and setter with no checks, so unset values keep Java defaults: false for the booleans and
 * null for the strings, Patterns and Integers. Whatever fills these fields must set every Pattern
 * before request screening runs, because the wrapper calls matcher on each one without a null
 * test.
 */
package garmevik.webutillib.security;

import java.util.regex.Pattern;

public class SecurityProperties {
	
	protected boolean doNotAllowFromFrames;
	protected String xFrameOptions;
	protected String contentSecurityPolicy;
	protected boolean doNotCacheDynamicPages;
	/**
	 * Read by both wrappers: incoming cookies are decrypted before they are screened, and outgoing
	 * cookies with a non-null value are encrypted before their Set-Cookie header is built.
	 */
	protected boolean cookieEncryptDecrypt;
	protected String blockMode;
	protected boolean allowTechnicalUserAccess;
	protected String welcomePage;
	/**
	 * When true, the request wrapper tests a value against every pattern first and throws on the
	 * first hit, before stripXss or emptyParameter are consulted.
	 */
	protected boolean rejectRequest;
	/**
	 * When true, matches are removed repeatedly until the value stops changing and that result is
	 * returned, so emptyParameter and the fallback that drops '<' and '"' are never reached.
	 */
	protected boolean stripXss;
	/**
	 * Consulted only when stripXss is false: any pattern hit replaces the whole value with the
	 * empty string, otherwise the value comes back unchanged.
	 */
	protected boolean emptyParameter;

	/**
	 * The request wrapper applies these eleven patterns in the order declared here, from
	 * patternScript to patternIframeExpression; in strip mode each one runs on the output of the
	 * ones before it, so reordering can change the result.
	 */
	protected Pattern patternScript;
	protected Pattern patternSrcSingleQuote;
	protected Pattern patternSrcDoubleQuote;
	protected Pattern patternScriptstart;
	protected Pattern patternScriptEnd;
	protected Pattern patternExpression;
	protected Pattern patternEvalExpression;
	protected Pattern patternJavascriptExpression;
	protected Pattern patternVbscriptExpression;
	protected Pattern patternOnloadExpression;
	/**
	 * Unlike the other patterns, a hit on this one in reject mode throws a plain RuntimeException,
	 * without logging, instead of a SecurityException.
	 */
	protected Pattern patternIframeExpression;
	/**
	 * Boxed, so an unset value stays null rather than zero.
	 */
	protected Integer numberOfhits;
	protected Integer period;
	
	
	public boolean isDoNotAllowFromFrames() {
		return doNotAllowFromFrames;
	}

	public void setDoNotAllowFromFrames(boolean doNotAllowFromFrames) {
		this.doNotAllowFromFrames = doNotAllowFromFrames;
	}

	public String getxFrameOptions() {
		return xFrameOptions;
	}

	public void setxFrameOptions(String xFrameOptions) {
		this.xFrameOptions = xFrameOptions;
	}

	public String getContentSecurityPolicy() {
		return contentSecurityPolicy;
	}

	public void setContentSecurityPolicy(String contentSecurityPolicy) {
		this.contentSecurityPolicy = contentSecurityPolicy;
	}

	public boolean isDoNotCacheDynamicPages() {
		return doNotCacheDynamicPages;
	}

	public void setDoNotCacheDynamicPages(boolean doNotCacheDynamicPages) {
		this.doNotCacheDynamicPages = doNotCacheDynamicPages;
	}

	public boolean isCookieEncryptDecrypt() {
		return cookieEncryptDecrypt;
	}

	public void setCookieEncryptDecrypt(boolean cookieEncryptDecrypt) {
		this.cookieEncryptDecrypt = cookieEncryptDecrypt;
	}

	public String getBlockMode() {
		return blockMode;
	}

	public void setBlockMode(String blockMode) {
		this.blockMode = blockMode;
	}

	public boolean isAllowTechnicalUserAccess() {
		return allowTechnicalUserAccess;
	}

	public void setAllowTechnicalUserAccess(boolean allowTechnicalUserAccess) {
		this.allowTechnicalUserAccess = allowTechnicalUserAccess;
	}

	public String getWelcomePage() {
		return welcomePage;
	}

	public void setWelcomePage(String welcomePage) {
		this.welcomePage = welcomePage;
	}

	public boolean isRejectRequest() {
		return rejectRequest;
	}

	public void setRejectRequest(boolean rejectRequest) {
		this.rejectRequest = rejectRequest;
	}

	public boolean isStripXss() {
		return stripXss;
	}

	public void setStripXss(boolean stripXss) {
		this.stripXss = stripXss;
	}

	public boolean isEmptyParameter() {
		return emptyParameter;
	}

	public void setEmptyParameter(boolean emptyParameter) {
		this.emptyParameter = emptyParameter;
	}

	public Pattern getPatternScript() {
		return patternScript;
	}

	public void setPatternScript(Pattern patternScript) {
		this.patternScript = patternScript;
	}

	public Pattern getPatternSrcSingleQuote() {
		return patternSrcSingleQuote;
	}

	public void setPatternSrcSingleQuote(Pattern patternSrcSingleQuote) {
		this.patternSrcSingleQuote = patternSrcSingleQuote;
	}

	public Pattern getPatternSrcDoubleQuote() {
		return patternSrcDoubleQuote;
	}

	public void setPatternSrcDoubleQuote(Pattern patternSrcDoubleQuote) {
		this.patternSrcDoubleQuote = patternSrcDoubleQuote;
	}

	public Pattern getPatternScriptstart() {
		return patternScriptstart;
	}

	public void setPatternScriptstart(Pattern patternScriptstart) {
		this.patternScriptstart = patternScriptstart;
	}

	public Pattern getPatternScriptEnd() {
		return patternScriptEnd;
	}

	public void setPatternScriptEnd(Pattern patternScriptEnd) {
		this.patternScriptEnd = patternScriptEnd;
	}

	public Pattern getPatternExpression() {
		return patternExpression;
	}

	public void setPatternExpression(Pattern patternExpression) {
		this.patternExpression = patternExpression;
	}

	public Pattern getPatternEvalExpression() {
		return patternEvalExpression;
	}

	public void setPatternEvalExpression(Pattern patternEvalExpression) {
		this.patternEvalExpression = patternEvalExpression;
	}

	public Pattern getPatternJavascriptExpression() {
		return patternJavascriptExpression;
	}

	public void setPatternJavascriptExpression(Pattern patternJavascriptExpression) {
		this.patternJavascriptExpression = patternJavascriptExpression;
	}

	public Pattern getPatternVbscriptExpression() {
		return patternVbscriptExpression;
	}

	public void setPatternVbscriptExpression(Pattern patternVbscriptExpression) {
		this.patternVbscriptExpression = patternVbscriptExpression;
	}

	public Pattern getPatternOnloadExpression() {
		return patternOnloadExpression;
	}

	public void setPatternOnloadExpression(Pattern patternOnloadExpression) {
		this.patternOnloadExpression = patternOnloadExpression;
	}

	public Pattern getPatternIframeExpression() {
		return patternIframeExpression;
	}

	public void setPatternIframeExpression(Pattern patternIframeExpression) {
		this.patternIframeExpression = patternIframeExpression;
	}

	public Integer getNumberOfhits() {
		return numberOfhits;
	}

	public void setNumberOfhits(Integer numberOfhits) {
		this.numberOfhits = numberOfhits;
	}

	public Integer getPeriod() {
		return period;
	}

	public void setPeriod(Integer period) {
		this.period = period;
	}

	
}
