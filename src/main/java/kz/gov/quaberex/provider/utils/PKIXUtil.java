/*
 * Builds a certification path for one target certificate from a set of CA certificates, optionally
 * with revocation data, an OCSP checker and extra checkers, using the KALKAN provider's PKIX
 * builder. The instance API is fluent: the constructor indexes the CA certificates by subject, the
 * with… methods store options, and validate() reads all of them at once, so options must be set
 * before it is called. validate() walks issuer links upward from the target, takes the topmost
 * certificate found as the single trust anchor, and remembers the walked chain for
 * getCertificateChain(). The deprecated static validate overloads repeat the same walk without
 * keeping any state.
 */
package kz.gov.quaberex.provider.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import kz.gov.quaberex.kalkan.pkix.checker.KNCAOCSPChecker;
import kz.gov.quaberex.kalkan.x509.ExtendedPKIXBuilderParameters;
import kz.gov.quaberex.kalkan.x509.X509CertStoreSelector;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;

/**
 * Расширенная валидация цепочки сертификатов. Позволяет настроить следующие параметры:
 * 1. Дата проверки
 * 2. Использовать ли OCSP
 * 3. Доп. PKIXCertPathChecker
 * 4. Использовать ли CRL
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PKIXUtil {

    // Subject-to-certificate index used for the issuer walk and shared with the OCSP checker; if
    // two CA certificates have the same subject, the later one in the list wins.
    private Map<X500Principal, X509Certificate> caCertsMap = new HashMap<>();
    // Stays null unless withOCSP() is called.
    private KNCAOCSPChecker ocspChecker;
    private X509Certificate targetCert;
    private Collection<X509Certificate> caCertList;
    private List<PKIXCertPathChecker> checkerList;
    // Target-first chain filled by validate(); it is empty until then.
    private List<X509Certificate> certificateChain = new ArrayList<>();
    private Collection<X509CRL> crlList;
    // When null, the builder keeps its default date unless allowExpired applies.
    private Date checkDate;
    // Set only by allowExpired(), which has no way to undo it.
    private boolean allowExpired = false;

    /**
     * Конструктор. Требует целевой сертификат и список доверенных сертификатов
     * @param targetCert целевой сертификат
     * @param caCertList список доверенных сертификатов
     */
    public PKIXUtil(X509Certificate targetCert, Collection<X509Certificate> caCertList) {
        this.targetCert = targetCert;
        // A null list becomes empty, so validate() later fails with NO_CACERT_LIST rather than
        // with a NullPointerException here.
        this.caCertList = caCertList == null ? new ArrayList<>() : caCertList;
        for (X509Certificate cert : this.caCertList) {
            caCertsMap.put(cert.getSubjectX500Principal(), cert);
        }
    }

    /**
     * Указать дату проверки цепочки
     * @param checkDate
     * @return
     */
    public PKIXUtil withDate(Date checkDate) {
        this.checkDate = checkDate;
        return this;
    }

    /**
     * Проверять целевой сертификат по протоколу OCSP
     * @return
     */
    public PKIXUtil withOCSP() {
        // The checker gets the same map the constructor filled, so it sees every CA certificate
        // given to this instance.
        this.ocspChecker = new KNCAOCSPChecker(caCertsMap);
        return this;
    }

    /**
     * Указать дополнительные PKIXCertPathChecker
     * @param checkerList
     * @return
     */
    public PKIXUtil withExtraCheckers(List<PKIXCertPathChecker> checkerList) {
        this.checkerList = checkerList;
        return this;
    }

    /**
     * Указать список CRL для проверки целевого сертификата
     * @param crlList
     * @return
     */
    public PKIXUtil withCRL(Collection<X509CRL> crlList) {
        // A null argument becomes an empty list, which makes validate() throw NO_CRL_LIST; to turn
        // revocation checking off, do not call this method at all.
        this.crlList = crlList == null ? new ArrayList<>() : crlList;
        return this;
    }

    /**
     * Запретить блокировку цепочки при просроченном сертификате
     * @return
     */
    public PKIXUtil allowExpired() {
        // The flag matters only when the target's notAfter is already in the past when validate()
        // runs.
        this.allowExpired = true;
        return this;
    }

    /**
     * Валидация цепочки сертификатов
     * @return результат работы PKIXCertPathBuilderResult
     * @throws ProviderUtilException
     */
    public CertPathBuilderResult validate() throws ProviderUtilException {
        if (caCertList.size() == 0) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CACERT_LIST);
        }

        LinkedList<X509Extension> chainList = new LinkedList<>();
        chainList.add(targetCert);

        // The target's direct issuer must be in the CA list; without it no chain can start.
        X509Certificate trustedCert = caCertsMap.get(targetCert.getIssuerX500Principal());
        if (trustedCert == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND);
        }
        chainList.add(trustedCert);

        for (int i = 0; i < caCertsMap.size(); i++) {
            X509Certificate cert = (X509Certificate) chainList.peekLast();
            if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) break;

            X509Certificate topTrustedCert = caCertsMap.get(cert.getIssuerX500Principal());
            if (topTrustedCert == null) break;

            chainList.add(topTrustedCert);
        }

        // The chain is copied while still in target-first order, before the reverse below changes
        // that order.
        certificateChain = chainList.stream().map(c -> (X509Certificate) c).collect(Collectors.toList());

        // After reversing, the topmost certificate found comes first; it is used as the trust
        // anchor even when it is not self-signed.
        Collections.reverse(chainList);

        Set<TrustAnchor> trustedAnchors = new HashSet<>();
        // Only one anchor is set, so the builder can succeed only through this topmost
        // certificate.
        trustedAnchors.add(new TrustAnchor((X509Certificate) chainList.getFirst(), null));
        X509CertStoreSelector selector = new X509CertStoreSelector();
        selector.setCertificate(targetCert);
        ExtendedPKIXBuilderParameters builderParams;
        try {
            builderParams = new ExtendedPKIXBuilderParameters(trustedAnchors, selector);
        } catch (InvalidAlgorithmParameterException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.PROVIDER_INVOCATION_FAILURE, e);
        }
        builderParams.setSigProvider("KALKAN");
        builderParams.setUseDeltasEnabled(true);

        // Moves the check date back to the expiry moment, so an expired target is judged as it
        // stood when it was last valid. Example: notAfter of 1 March, validated on 5 March, gives
        // a check date of 1 March.
        if (allowExpired && targetCert.getNotAfter().before(new Date())) {
            builderParams.setDate(targetCert.getNotAfter());
        }
        // Runs after the expiry adjustment, so an explicit date always overrides it.
        if (checkDate != null) {
            builderParams.setDate(checkDate);
        }

        // withCRL() never called: revocation checking is switched off.
        if (crlList == null) {
            builderParams.setRevocationEnabled(false);
        } else {
            if (crlList.size() == 0) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CRL_LIST);
            }
            Date validDate = checkDate == null ? new Date() : checkDate;
            for (X509CRL crl : crlList) {
                // Example: nextUpdate of 10 March and a validation date of 11 March gives
                // OUTDATED_CRL. The check uses checkDate when it is set and the current time
                // otherwise.
                if (validDate.after(crl.getNextUpdate())) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.OUTDATED_CRL);
                }
            }
            // The CRLs go into the same collection as the certificates, so the single Collection
            // store below serves both.
            chainList.addAll(crlList);
        }

        // The list now holds the anchor first, then the intermediates, the target and any CRLs.
        CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(chainList);

        try {
            CertStore certStore = CertStore.getInstance("Collection", certStoreParams, "KALKAN");
            builderParams.addCertStore(certStore);

            // Extra checkers are set first because setting the list replaces any checkers added
            // before it; the OCSP checker is added afterwards.
            builderParams.setCertPathCheckers(checkerList);
            builderParams.addCertPathChecker(ocspChecker);
            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", "KALKAN");
            return certPathBuilder.build(builderParams);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException e){
            throw new ProviderUtilException(ProviderUtilExceptionCode.PROVIDER_INVOCATION_FAILURE, e);
        } catch (CertPathBuilderException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERTPATH_BUILDING_FAILURE, e);
        }
    }

    /**
     * Метод проверки цепочки сертификатов на действительность.
     *
     * @param targetCert сертификат, для которого строим цепочку
     * @param caCertList список распространенных доверенных сертификатов УЦ
     * @param useOCSP проверять ли целевой сертификат на действительность по ОЦСП
     * @return CertPathBuilderResult
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertPathBuilderException
     * @throws ProviderUtilException
     */
    @Deprecated
    public static CertPathBuilderResult validate(X509Certificate targetCert, Collection<X509Certificate> caCertList, boolean useOCSP)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, ProviderUtilException {
        // Passes an empty CRL list, which the five-argument overload treats as "no revocation
        // check".
        return validate(targetCert, caCertList, new ArrayList<>(), null, useOCSP);
    }

    @Deprecated
    public static CertPathBuilderResult validate(X509Certificate targetCert, Collection<X509Certificate> caCertList,
                                                 Collection<X509CRL> crlList, boolean useOCSP) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, ProviderUtilException {
        // Passes a null date, which leaves the builder on the current time.
        return validate(targetCert, caCertList, crlList, null, useOCSP);
    }

    /**
     * Расширенный метод проверки цепочки сертификатов на действительность.
     *
     * @param targetCert сертификат, для которого строим цепочку
     * @param caCertList список распространенных доверенных сертификатов УЦ
     * @param useOCSP проверять ли целевой сертификат на действительность по ОЦСП
     * @param crlList список распространенных CRL для проверки отзыва сертификата
     * @param checkDate дата проверки цепочки
     * @return CertPathBuilderResult
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertPathBuilderException
     * @throws ProviderUtilException
     */
    @Deprecated
    public static CertPathBuilderResult validate(X509Certificate targetCert, Collection<X509Certificate> caCertList,
                                                 Collection<X509CRL> crlList, Date checkDate, boolean useOCSP)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertPathBuilderException, ProviderUtilException {
        // Only null is rejected here; an empty CA list fails later with ISSUER_CERT_NOT_FOUND.
        if (caCertList == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CACERT_LIST);
        }

        Map<X500Principal, X509Certificate> caCertsMap = new HashMap<>();
        LinkedList<X509Extension> chainList = new LinkedList<>();
        chainList.add(targetCert);

        for (X509Certificate cert : caCertList) {
            caCertsMap.put(cert.getSubjectX500Principal(), cert);
        }


        X509Certificate trustedCert = caCertsMap.get(targetCert.getIssuerX500Principal());
        if (trustedCert == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND);
        }
        chainList.add(trustedCert);

        // The same bounded issuer walk as the instance method.
        for (int i = 0; i < caCertsMap.size(); i++) {
            X509Certificate cert = (X509Certificate) chainList.peekLast();
            if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) break;

            X509Certificate topTrustedCert = caCertsMap.get(cert.getIssuerX500Principal());
            if (topTrustedCert == null) break;

            chainList.add(topTrustedCert);
        }

        Collections.reverse(chainList);

        Set<TrustAnchor> trustedAnchors = new HashSet<>();
        trustedAnchors.add(new TrustAnchor((X509Certificate) chainList.getFirst(), null));

        CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(chainList);
        CertStore certStore = CertStore.getInstance("Collection", certStoreParams, "KALKAN");

        X509CertStoreSelector selector = new X509CertStoreSelector();
        selector.setCertificate(targetCert);
        CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", "KALKAN");

        ExtendedPKIXBuilderParameters builderParams = new ExtendedPKIXBuilderParameters(trustedAnchors, selector);
        builderParams.setSigProvider("KALKAN");
        builderParams.addCertStore(certStore);
        builderParams.setUseDeltasEnabled(true);
        // A null checkDate is passed straight through, and PKIXParameters treats a null date as
        // the current time.
        builderParams.setDate(checkDate);
        if (useOCSP) {
            KNCAOCSPChecker checker = new KNCAOCSPChecker(caCertsMap);
            builderParams.addCertPathChecker(checker);
        }
        // Unlike the instance API, a null CRL list is an error here, and only an empty list
        // switches revocation off.
        if (crlList == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.NO_CRL_LIST);
        }

        if (crlList.size() == 0) {
            builderParams.setRevocationEnabled(false);
        } else {
            Date validDate = checkDate == null ? new Date() : checkDate;
            for (X509CRL crl : crlList) {
                if (validDate.after(crl.getNextUpdate())) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.OUTDATED_CRL);
                }
            }
            // The certificate store was built over this collection a few lines earlier, and
            // CollectionCertStoreParameters keeps a reference to the collection rather than a
            // copy.
            chainList.addAll(crlList);
        }

        return certPathBuilder.build(builderParams);
    }

    /**
     * Вернуть полученную цепочку сертификатов. Требует предварительного запуска валидации
     * @return неизменяемый список сертификатов в цепочке
     */
    public List<X509Certificate> getCertificateChain() {
        // Target-first order, for example [target, I, R]; the list is empty if validate() has not
        // run or failed before the walk.
        return Collections.unmodifiableList(this.certificateChain);
    }
}
