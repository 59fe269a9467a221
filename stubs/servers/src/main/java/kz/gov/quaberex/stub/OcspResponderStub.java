// Stand-in for the certificate authority's OCSP responder, which can't be had here.
package kz.gov.quaberex.stub;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Answers "application/ocsp-request" by POST or GET with a basic response signed by its key. */
public class OcspResponderStub extends StubServer {

    private final PrivateKey key;
    private final X509CertificateHolder cert;
    private final X509CertificateHolder caCert;
    private final Map<BigInteger, RevokedStatus> revoked = new ConcurrentHashMap<>();
    private volatile boolean includeCerts = true;

    /**
     * @param key the responder's private key, that of cert
     * @param cert the responder's certificate, named as responder id and included in the responses
     * @param caCert the CA whose certificates it answers for (may be cert itself); other issuers get "unknown"
     */
    public OcspResponderStub(PrivateKey key, X509Certificate cert, X509Certificate caCert)
            throws CertificateEncodingException {
        super("application/ocsp-response");
        this.key = key;
        this.cert = new JcaX509CertificateHolder(cert);
        this.caCert = new JcaX509CertificateHolder(caCert);
    }

    /** Answers the serial number as revoked at time for the CRLReason code reason. */
    public OcspResponderStub revoke(BigInteger serial, Date time, int reason) {
        revoked.put(serial, new RevokedStatus(time, reason));
        return this;
    }

    /** Answers the serial number as revoked at time, giving no reason. */
    public OcspResponderStub revoke(BigInteger serial, Date time) {
        revoked.put(serial, new RevokedStatus(time));
        return this;
    }

    /** Leaves the responder's certificate out of the responses. */
    public OcspResponderStub withoutCerts() {
        includeCerts = false;
        return this;
    }

    @Override
    byte[] answer(byte[] request) throws Exception {
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(cert.getSubject()));
        try {
            OCSPReq req = new OCSPReq(request);
            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build();
            Date thisUpdate = new Date(System.currentTimeMillis() - 60000);
            for (Req one : req.getRequestList()) {
                CertificateID id = one.getCertID();
                CertificateStatus status = revoked.get(id.getSerialNumber());
                if (!issuedByCa(id, digests)) {
                    status = new UnknownStatus();
                }
                builder.addResponse(id, status, thisUpdate, (Date) null);
            }
            Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (nonce != null) {
                builder.setResponseExtensions(new Extensions(nonce));
            }
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        BasicOCSPResp basic = builder.build(
                new JcaContentSignerBuilder(signatureAlgorithm(key)).setProvider(PROVIDER).build(key),
                includeCerts ? new X509CertificateHolder[] {cert} : null, new Date());
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    private boolean issuedByCa(CertificateID id, DigestCalculatorProvider digests) {
        try {
            return id.matchesIssuer(caCert, digests);
        } catch (OCSPException e) {
            return false;
        }
    }

    /**
     * Usage: OcspResponderStub port pkcs12-file password [revoked-serial-hex...]. Answers for the next certificate
     * in the key entry's chain (or the key's own certificate); revoked serials count as key compromise at start.
     */
    public static void main(String[] args) throws Exception {
        KeyStore.PrivateKeyEntry entry = load(args[1], args[2]);
        Certificate[] chain = entry.getCertificateChain();
        OcspResponderStub stub = new OcspResponderStub(entry.getPrivateKey(), (X509Certificate) chain[0],
                (X509Certificate) chain[chain.length > 1 ? 1 : 0]);
        Date now = new Date();
        for (int i = 3; i < args.length; i++) {
            stub.revoke(new BigInteger(args[i], 16), now, CRLReason.keyCompromise);
        }
        System.out.println(stub.start(Integer.parseInt(args[0])));
    }
}
