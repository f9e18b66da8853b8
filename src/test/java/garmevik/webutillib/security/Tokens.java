/*
 * Builds signed JWTs for the filter tests. The claims set issuer, audience, a fixed subject, an
 * expiry some minutes ahead and a role claim that may be a string or a list, and the token is
 * signed with RS256. With issuerKey true, the private key comes from the PKCS12 store under
 * stubs/jwt. With false, a new RSA key pair is generated on each call, so the signature comes from
 * an unrelated key.
 */
package garmevik.webutillib.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

/** Signs tokens as the token issuer does, with the key store in stubs/jwt. */
public final class Tokens {

	public static final String ISSUER = "https://issuer.example/adfs";
	public static final String AUDIENCE = "urn:webutillib:api";

	private Tokens() {
	}

	public static String sign(String issuer, String audience, float minutes, Object role, boolean issuerKey)
			throws Exception {
		JwtClaims claims = new JwtClaims();
		claims.setIssuer(issuer);
		claims.setAudience(audience);
		claims.setSubject("user001");
		// Minutes are a float, so a fractional lifetime can also be given.
		claims.setExpirationTimeMinutesInTheFuture(minutes);
		claims.setClaim("role", role);
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		jws.setKey(issuerKey ? issuerKey() : KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		return jws.getCompactSerialization();
	}

	/**
	 * A token the filter should accept: the expected issuer and audience, ten minutes of life and
	 * the issuer key.
	 */
	public static String sign(Object role) throws Exception {
		return sign(ISSUER, AUDIENCE, 10, role, true);
	}

	private static Key issuerKey() throws Exception {
		// The store and its jwt key entry are opened with the same password.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/jwt/issuer.p12")) {
			store.load(in, "changeit".toCharArray());
		}
		return store.getKey("jwt", "changeit".toCharArray());
	}
}
