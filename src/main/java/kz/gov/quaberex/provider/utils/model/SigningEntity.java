package kz.gov.quaberex.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Private key with its certificate chain, the signer's certificate first.
 */
@Getter
@RequiredArgsConstructor
public final class SigningEntity {

    /**
     * Lombok generates getKey, getCertificateChain and a constructor taking both in field order.
     * The list is kept as given.
     */
    private final PrivateKey key;
    private final List<X509Certificate> certificateChain;
}
