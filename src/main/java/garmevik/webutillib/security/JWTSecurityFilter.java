/*
 * Guards servlet requests with a JWT read from the Authorization header. init loads an RSA public
 * key from a certificate file whose directory comes from a configuration lookup, and doFilter
 * calls validate for each request. validate first reads the token's issuer and audience without
 * any checks and compares them with configured values. It then parses the token a second time,
 * checking the signature against the loaded key, the expiry and the subject. A valid request
 * continues down the chain, with subject and role attributes set when a role claim is present; on
 * failure a 401 is written, with text from a per-thread message that validate sets and
 * getJSONString reads.
 */
package garmevik.webutillib.security;

import garmevik.coreutillib.security.ass.AssException;
import garmevik.coreutillib.security.ass.AssToolUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.lang.JoseException;

public class JWTSecurityFilter implements Filter {
	public static final Logger log=LogManager.getLogger(JWTSecurityFilter.class);
	/**
	 * Number of leading header characters skipped before the token text. A header shorter than
	 * this makes substring throw, and the generic catch in validate turns that into "Server
	 * Error!".
	 */
	private static final int JWT_TOKEN_STR = 7;
	/**
	 * Allowed clock skew, in seconds, when the second pass checks expiry.
	 */
	private static final int JWT_TOKEN_SKEW = 5;
	private static final String JWT_HEADER_ATTR = "Authorization";
	private static final String CERT_FILE = "colruytgroup.cer";

	private static final String WAS_ADFS_CERT_PATH = "oauth_jwt_adfs_cert_was_path";
	private static final String JWT_TOKEN_ISS_KEY = "oauth_jwt_adfs_iss";
	private static final String JWT_TOKEN_AUD_KEY = "oauth_jwt_adfs_add";

	/**
	 * Verification key set once in init and read by every request thread; destroy sets it back to
	 * null.
	 */
	private PublicKey cert;

	/**
	 * Carries the failure text from validate to doFilter and getJSONString within the same request
	 * thread; only the failing paths of validate set it.
	 */
	private static final ThreadLocal<String> errorMsg = new ThreadLocal<>();

	@Override
	public void destroy() {
		cert = null;
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		try {
			cert = PublicKeyGenerator.generatePublicKeyFromCert(AssToolUtil.getNonSecureValue(WAS_ADFS_CERT_PATH)
					+ File.separator + CERT_FILE);
		} catch (AssException e) {
			log.error("Could not retrieve ass value for key: " + WAS_ADFS_CERT_PATH, e);
			throw new RuntimeException("Check logs for Root Exception Details");
		} catch (FileNotFoundException e) {
			log.error("Certificate File is Not Found!", e);
			throw new RuntimeException("Check logs for Root Exception Details");
		} catch (CertificateException e) {
			log.error("Certificate couldn't be Parsed!", e);
			throw new RuntimeException("Check logs for Root Exception Details");
		}catch(Exception e){
			log.error(e.getMessage(),e);
			throw new RuntimeException("Check logs for Root Exception Details");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		if (!validate(httpServletRequest)) {
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			boolean err = false;
			String json = null;
			// If building the JSON fails, the response falls back to sendError with the plain
			// message, so the client still gets a 401.
			try {
				json = getJSONString();
			} catch (Exception e) {
				err = true;
				log.error(e.getMessage(), e);
			}
			if (!err) {
				httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				httpServletResponse.setContentType("application/json");
				httpServletResponse.setCharacterEncoding("UTF-8");
				httpServletResponse.getWriter().write(json);
			} else {
				httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, errorMsg.get());
			}
		} else {
			// Only requests that pass validate reach the rest of the chain.
			chain.doFilter(request, response);
		}
	}

	private boolean validate(HttpServletRequest httpServletRequest) {
		boolean verified = true;
		String authHeader = httpServletRequest.getHeader(JWT_HEADER_ATTR);
		if (authHeader != null) {
			try {
				String token = authHeader.substring(JWT_TOKEN_STR);
				// First pass: decodes the claims with every validator and signature check turned
				// off, only to read issuer and audience for the comparison below; the signature is
				// checked in the second pass.
				JwtConsumer firstPassJwtConsumer = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature().setSkipSignatureVerification().build();
				JwtContext jwtContext = firstPassJwtConsumer.process(token);

				// A missing issuer or audience becomes an empty value, so the check below fails
				// instead of throwing. For example, a token with no aud yields an empty list and
				// is rejected with "Invalid ISS and/or AUD!".
				String iss = jwtContext.getJwtClaims().getIssuer()!=null?jwtContext.getJwtClaims().getIssuer():"";
				List<String> aud = jwtContext.getJwtClaims().getAudience()!=null?jwtContext.getJwtClaims().getAudience():Collections.emptyList();
				String expectedIssuer = AssToolUtil.getNonSecureValue(JWT_TOKEN_ISS_KEY);
				String expectedAudience = AssToolUtil.getNonSecureValue(JWT_TOKEN_AUD_KEY);
				
				// The issuer must match exactly, and the configured audience must be one of the
				// token's audiences.
				if(iss.equals(expectedIssuer) && aud.contains(expectedAudience)){
					PublicJsonWebKey jwtKeyPair = PublicJsonWebKey.Factory.newPublicJwk(cert);
					// Second pass: processToClaims throws InvalidJwtException if the signature
					// does not verify with cert, if exp or sub is missing, or if the token expired
					// more than five seconds ago. The expected issuer and audiences are taken from
					// the token itself, which the check above has already compared.
					JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder().setRequireExpirationTime().setAllowedClockSkewInSeconds(JWT_TOKEN_SKEW).setRequireSubject().setExpectedIssuer(iss)
							.setExpectedAudience(aud.toArray(new String[aud.size()]))
							.setVerificationKey(jwtKeyPair.getPublicKey());
					JwtClaims jwtClaims = jwtConsumerBuilder.build().processToClaims(token);
					String tokenSubject = jwtClaims.getSubject();
					// A string claim becomes a one-element list, and any other value is cast to a
					// list. With no role claim the request still passes, but neither attribute is
					// set.
					Object roleClaim = jwtClaims.getClaimValue("role");
					if(roleClaim!=null){
						List<String> roles = null;
						if(String.class.equals(roleClaim.getClass())){
							roles = new ArrayList<>(1);
							roles.add((String) roleClaim);
						}else{
							roles = (ArrayList)roleClaim;
						}
						httpServletRequest.setAttribute("subject", tokenSubject);
						httpServletRequest.setAttribute("memberOf", roles);
					}
				}else{
					log.error("Invalid ISS and/or AUD! - ISS: "+iss+" and AUD: "+ aud + " present in the token...");
					verified = false;
					errorMsg.set("Invalid ISS and/or AUD!");
				}
			} catch (InvalidJwtException e) {
				log.error(e.getMessage(), e);
				verified = false;
				errorMsg.set("Invalid JWT Token!");
			} catch (MalformedClaimException e) {
				log.error(e.getMessage(), e);
				verified = false;
				errorMsg.set("Malformed Claim in JWT Token!");
			} catch (JoseException e) {
				log.error(e.getMessage(), e);
				verified = false;
				errorMsg.set("Token Parsing Error!");
			} catch (AssException e) {
				log.error(e.getMessage(), e);
				verified = false;
				errorMsg.set("Server Error!");
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				verified = false;
				errorMsg.set("Server Error!");
			}
		} else {
			log.error("Authorization header is missing!");
			verified = false;
			errorMsg.set("Authorization header is missing!");
		}
		return verified;
	}
	
	private String getJSONString() throws JsonGenerationException, JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(new Status("JWT_PARSE_FAILURE", errorMsg.get()));
	}
	
	private class Status{
		private final String error;
		private final String description;
		private Status(String error, String description) {
			super();
			this.error = error;
			this.description = description;
		}
		
		public String getError() {
			return error;
		}
		public String getDescription() {
			return description;
		}	
		
	}
}
