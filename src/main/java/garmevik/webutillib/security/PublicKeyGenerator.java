/*
 * Reads an X.509 certificate from a file path and returns its public key, cast to an RSA key, so a
 * certificate with another key type fails with a ClassCastException.
 */
package garmevik.webutillib.security;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class PublicKeyGenerator {
	public static final Logger log=LogManager.getLogger(PublicKeyGenerator.class);
	private static final String PREF_CERT_TYPE = "X.509";

	private PublicKeyGenerator() {
	}

	public static PublicKey generatePublicKeyFromCert(final String filePath) throws FileNotFoundException,
			CertificateException {
		// The stream is closed in finally whatever the parse outcome. A failure to close is logged
		// and turned into an unchecked exception, which replaces any exception already in flight.
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(filePath);
			CertificateFactory f = CertificateFactory.getInstance(PREF_CERT_TYPE);
			Certificate certificate = f.generateCertificate(fin);
			return (RSAPublicKey) certificate.getPublicKey();

		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				throw new RuntimeException("Check logs for Root Exception Details");
			}
		}
	}
}
