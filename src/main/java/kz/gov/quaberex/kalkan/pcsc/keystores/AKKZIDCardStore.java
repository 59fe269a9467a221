/*
 * Exposes a smart card as a KeyStore. engineLoad reads a terminal name from the stream and gets a
 * token from the shared TokenDispatcher. engineGetCertificate reads certificates and RSA public
 * keys from that token. engineStore hands the token back to the dispatcher. engineLoad sets the
 * token field that the other methods use, so it must run first.
 */
package kz.gov.quaberex.kalkan.pcsc.keystores;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.AKPublicKeyUtil;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.util.io.Streams;

public class AKKZIDCardStore extends AbstractTokenKeyStore {

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate ret = null;
        try {
            byte[] cert = token.getCertificate(alias);
            if (cert != null) {
                ret = CertificateFactory.getInstance("X509", "KALKAN").generateCertificate(new ByteArrayInputStream(cert));
                // The aliases map gives each alias a key index byte. The certificate is returned
                // only if its public key equals the RSA key the token holds under that index.
                byte[] pubKey = token.getPublicKey("RSA", (Byte) token.getAliases().get(alias));
                PublicKey publicKey = AKPublicKeyUtil.generatePublic("RSA", pubKey);
                if (!publicKey.equals(ret.getPublicKey())) {
                    ret = null;
                }
            }
        } catch (CertificateException e) {
            System.err.println(e.getMessage());
        } catch (KalkanException ex) {
            System.err.println(ex);
        } catch (NoSuchProviderException ex) {
            System.err.println(ex.getMessage());
        }
        return ret;
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        TokenDispatcher.INSTANCE.removeToken(token);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // The stream carries the reader's terminal name, not keystore data. All of its bytes are
        // decoded with the platform default charset.
        if (stream == null)
            throw new IOException("Terminal name is null");

        String tName = new String(Streams.readAll(stream));
        try {
            Smartcard smartcard = new Smartcard("AKKZIDCardStore", tName);
            // The password is passed to the dispatcher together with the card. Token errors are
            // wrapped in IOException, which is what the KeyStore load signature allows.
            token = TokenDispatcher.INSTANCE.instantiateToken(smartcard, password);
        } catch (KalkanException e) {
            throw new IOException(e);
        }
    }
}
