/*
 * Loads security settings from /WEB-INF/security.properties into one static SecurityProperties
 * object, which callers read through getInstance().getSecurityProperties(). initialize must run
 * before any read; until then the properties are null. Each property key is mapped through
 * SecurityEnum and its value is parsed into the matching setter. Afterwards the XSS regexes held
 * in SecurityEnum are compiled into the same object.
 */
package garmevik.webutillib.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityConfig {
	private static final Logger LOG = LoggerFactory.getLogger(SecurityConfig.class);

	/**
	 * 
	 * name of security config file
	 */
	private static final String SECURITY_CONFIG_FILE = "/WEB-INF/security.properties";

	/**
	 * Accepted block mode values; each one turns on exactly one of the reject, strip or empty
	 * handling flags.
	 */
	private static final String ZERO="0";
	private static final String ONE="1";
	private static final String TWO="2";
	
	/**
	 * SecurityProperties instance
	 */
	private static SecurityProperties securityProperties;
	
	/**
	 * 
	 * Instance of SecurityConfig
	 *
	 */
	public static class SecurityConfigInstance {
		/**
		 * Holder class: the JVM creates the instance once, on first access through getInstance.
		 * The instance holds no state of its own, because the properties field is static.
		 */
		public static final SecurityConfig instance = new SecurityConfig();

		private SecurityConfigInstance() {
		}
	}
	
	private SecurityConfig() {
		/*
		 * intentionally blank
		 */
	}
	
	/**
	 * method to load security configuration
	 * @param context
	 */
	public static void initialize(final ServletContext context) {
		
		// A missing file makes getResourceAsStream return null, and Properties.load rejects that
		// with a NullPointerException. That lands in the generic catch, so every load failure
		// surfaces as an IllegalStateException.
		try (InputStream inputStream = context.getResourceAsStream(SECURITY_CONFIG_FILE)) {
			loadConfig(inputStream);
		} catch (IOException e) {
			LOG.error("An exception occured with message:" + e.getMessage() + ".Security configurations not found, please check that you have placed security.properties under WEB-INF folder");
			LOG.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} catch (Exception e) {
			LOG.error("Unable to load security configurations!!" + e);
			throw new IllegalStateException(e);
		}
		
	}
	
	/**
	 * Method to read security config file and assign into instance variable
	 * @param inputStream
	 * @throws Exception 
	 */
	private static void loadConfig(final InputStream inputStream) throws Exception {
		String key;
		String value;
		SecurityEnum securityEnum;
		Properties properties = new Properties();
		properties.load(inputStream);
		// A fresh object replaces any earlier one, so calling initialize again drops the previous
		// settings. Keys absent from the file keep whatever defaults SecurityProperties has.
		securityProperties = new SecurityProperties();
		Set<Object> keys = properties.keySet();
		Iterator<Object> keysIterator = keys.iterator();
		while(keysIterator.hasNext()) {
			key = keysIterator.next().toString();
			value = properties.getProperty(key);
			// The pattern entries in SecurityEnum are matched here too, so a key equal to one of
			// them reaches the default branch and is ignored.
			securityEnum = SecurityEnum.getEnum(key);
			// unknown keys are ignored
			if (securityEnum == null) {
				continue;
			}
			switch (securityEnum) {
			case DO_NOT_ALLOW_FROM_FRAMES:
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text, including an empty value, gives false.
				securityProperties.setDoNotAllowFromFrames(Boolean.parseBoolean(value));
				break;
			case X_FRAME_OPTIONS:
				securityProperties.setxFrameOptions(value);
				break;
			case CONTENT_SECURITY_POLICY:
				securityProperties.setContentSecurityPolicy(value);
				break;
			case DO_NOT_CACHE_DYNAMIC_PAGES:
				securityProperties.setDoNotCacheDynamicPages(Boolean.parseBoolean(value));
				break;
			case COOKIE_ENCRYPT_DECRYPT:
				securityProperties.setCookieEncryptDecrypt(Boolean.parseBoolean(value));
				break;
			case BLOCK_MODE:
				securityProperties.setBlockMode(value);
				// Example: mode "1" sets stripXss to true and the other two flags to false. An
				// unrecognised mode is stored as given but only logged, which leaves the three
				// flags at their defaults.
				if (ZERO.equals(value)) {
					securityProperties.setRejectRequest(true);
					securityProperties.setStripXss(false);
					securityProperties.setEmptyParameter(false);
				} else if (ONE.equals(value)) {
					securityProperties.setRejectRequest(false);
					securityProperties.setStripXss(true);
					securityProperties.setEmptyParameter(false);
				} else if (TWO.equals(value)) {
					securityProperties.setRejectRequest(false);
					securityProperties.setStripXss(false);
					securityProperties.setEmptyParameter(true);
				} else {
				LOG.error("Invalid security configuration found, configure 0 or 1 or 2 for garmevik.security.block.mode");
				}
				break;
			case ALLOW_TECHNICAL_USER_ACCESS:
				securityProperties.setAllowTechnicalUserAccess(Boolean.parseBoolean(value));
				break;
			case WELCOME_PAGE:
				securityProperties.setWelcomePage(value);
				break;	
			case HITS:
				// A non-numeric hits or period value throws NumberFormatException, which aborts
				// the whole load and makes initialize throw.
				securityProperties.setNumberOfhits(Integer.parseInt(value));
				break;
			case PERIOD:
				securityProperties.setPeriod(Integer.parseInt(value));
				break;
			default:
				break;
			}
		}
		
		//Initialize Pattern for XSS validation
		securityProperties.setPatternScript(Pattern.compile(SecurityEnum.SCRIPT_PATTERN.getValue(),Pattern.CASE_INSENSITIVE));
		// The src, script-start, expression, eval and onload patterns add DOTALL so that .*? can
		// match across line breaks; the other patterns are only case-insensitive.
		securityProperties.setPatternSrcSingleQuote(Pattern.compile(SecurityEnum.SRC_SINGLEQUOTE_PATTERN.getValue(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		securityProperties.setPatternSrcDoubleQuote(Pattern.compile(SecurityEnum.SRC_DOUBLEQUOTE_PATTERN.getValue(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		securityProperties.setPatternScriptstart(Pattern.compile(SecurityEnum.SCRIPT_START_PATTERN.getValue(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		securityProperties.setPatternScriptEnd(Pattern.compile(SecurityEnum.SCRIPT_END_PATTERN.getValue(),Pattern.CASE_INSENSITIVE));
		securityProperties.setPatternExpression(Pattern.compile(SecurityEnum.EXPRESSION_PATTERN.getValue(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		securityProperties.setPatternEvalExpression(Pattern.compile(SecurityEnum.EVAL_EXPRESSION_PATTERN.getValue(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		securityProperties.setPatternJavascriptExpression(Pattern.compile(SecurityEnum.JAVASCRIPT_EXPRESSION_PATTERN.getValue(),Pattern.CASE_INSENSITIVE));
		securityProperties.setPatternVbscriptExpression(Pattern.compile(SecurityEnum.VBSCRIPTEXPRESSION_PATTERN.getValue(),Pattern.CASE_INSENSITIVE));
		securityProperties.setPatternOnloadExpression(Pattern.compile(SecurityEnum.ONLOAD_EXPRESSION_PATTERN.getValue(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL));
		securityProperties.setPatternIframeExpression(Pattern.compile(SecurityEnum.IFRAME_EXPRESSION_PATTERN.getValue(),Pattern.CASE_INSENSITIVE));
	}
	
	/**
	 * method to get SecurityConfig instance
	 * @return instance of {@link SecurityConfig}
	 */
	public static SecurityConfig getInstance() {
		// Returns the shared instance, whose properties are whatever the last initialize call
		// loaded.
		return SecurityConfigInstance.instance;
	}

	/**
	 * @return the securityProperties
	 */
	public SecurityProperties getSecurityProperties() {
		// Null if initialize has not run.
		return securityProperties;
	}

}
