// Stand-in for the certificate authority's time-stamp authority (TSA), which can't be had here.
package kz.gov.quaberex.stub;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/** Answers "application/timestamp-query" by POST or GET with a token signed by its key, or a rejection. */
public class TsaStub extends StubServer {

    /** SHA-1, SHA-256, SHA-512, GOST R 34.11-94 and GOST R 34.11-2012 (512). */
    private static final Set<ASN1ObjectIdentifier> DIGESTS = Set.of(OIWObjectIdentifiers.idSHA1,
            NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha512, CryptoProObjectIdentifiers.gostR3411,
            RosstandartObjectIdentifiers.id_tc26_gost_3411_12_512);

    private final TimeStampResponseGenerator generator;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    /**
     * @param key the TSA's private key, that of cert
     * @param cert the TSA's certificate (with critical extended key usage timeStamping), included on certReq
     * @param defaultPolicy the policy OID of tokens whose request names none
     */
    public TsaStub(PrivateKey key, X509Certificate cert, String defaultPolicy)
            throws GeneralSecurityException, OperatorCreationException, TSPException {
        super("application/timestamp-reply");
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(PROVIDER)
                        .build(signatureAlgorithm(key), key, cert),
                new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build()
                        .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier(defaultPolicy));
        tokens.addCertificates(new JcaCertStore(List.of(cert)));
        generator = new TimeStampResponseGenerator(tokens, DIGESTS);
    }

    @Override
    byte[] answer(byte[] request) throws Exception {
        TimeStampRequest req;
        try {
            req = new TimeStampRequest(request);
        } catch (IOException | RuntimeException e) {
            return generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                    "Unreadable request").getEncoded();
        }
        return generator.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
    }

    /** Usage: TsaStub port pkcs12-file password default-policy-oid */
    public static void main(String[] args) throws Exception {
        KeyStore.PrivateKeyEntry entry = load(args[1], args[2]);
        TsaStub stub = new TsaStub(entry.getPrivateKey(), (X509Certificate) entry.getCertificate(), args[3]);
        System.out.println(stub.start(Integer.parseInt(args[0])));
    }
}
