/*
 * X509 trust manager that checks server certificates against two SHA-256 certificate fingerprints
 * before falling back to a trust manager built from a KeyStore. A chain of several certificates
 * passes early when one of them hashes to the first fingerprint and every certificate below it
 * verifies against the next one's key. A single-certificate chain passes early when it hashes to
 * the second fingerprint. Client checks and accepted issuers go straight to the delegate.
 */
package app.payment;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class KeyStoreTrustManager implements X509TrustManager {

    private X509TrustManager trustManager = null;

    /**
     * Passing null for trustStore makes the factory use the platform's default trust store. The
     * first manager returned is cast to X509TrustManager.
     */
    public KeyStoreTrustManager(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException {

        // 創建 TrustManagerFactory 實例並將 KeyStore 變數中的證書加載進去
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        // 確保至少有一個 X509TrustManager
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        } else {
            trustManager = (X509TrustManager) trustManagers[0];
        }

    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Each fingerprint is the SHA-256 of a certificate's DER encoding, compared as the
        // lowercase hex produced by toLowerHexString.
        String sha256Poc = "9738583e2c1e0a6b8425f6e3625dae93e1e087831f742b0e4209a14ece76383a";
        String sha256Prod = "c324fd8ac0b647fdabddcb91e9194c0cf6bde721b7c862f695783b229b1b9c29";

        if (chain != null) {
            if (chain.length > 1) {
                for (int x = 0; x < chain.length; x++) {
                    if (sha256Poc.equals(ByteCodec.toLowerHexString(Hashes.sha256(chain[x].getEncoded())))) {
                        // The pin counts only when each certificate from chain[0] up to it is signed by the next one.
                        try {
                            // For example, with the match at x = 2, chain[0] is verified with
                            // chain[1]'s key and chain[1] with chain[2]'s. A failure leaves the
                            // loop and falls through to the delegate.
                            for (int j = 0; j < x; j++) {
                                chain[j].verify(chain[j + 1].getPublicKey());
                            }
                            return;
                        } catch (GeneralSecurityException e) {
                            break;
                        }
                    }
                }
            } else {
                if (sha256Prod.equals(ByteCodec.toLowerHexString(Hashes.sha256(chain[0].getEncoded())))) {
                    return;
                }
            }

        }

        // 如果在本地不能成功核實，程序再使用下面的方法
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
