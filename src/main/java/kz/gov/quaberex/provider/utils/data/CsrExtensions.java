package kz.gov.quaberex.provider.utils.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.DERObject;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.KeyStoreInfo;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.jce.PKCS10CertificationRequest;

/**
 * Извлекает дополнительные параметры из запроса на выпуск сертификата, такие как:
 * <ul>
 *     <li>DNS записи из <b>Certificate Signed Request</b> для серверных сертификатов TLS/SSL</li>
 *     <li>Электронная почта, указанная при формировании <b>Certificate Signed Request</b> для сертификатов ЭЦП</li>
 *     <li>Ключевое хранилище информации, указанное при формировании <b>Certificate Signed Request</b></li>
 * </ul>
 */
public class CsrExtensions {

    /**
     * dns-записи в формате string, как указаны в csr
     */
    private final List<String> dnsNames = new ArrayList<>();

    /**
     * Holds the last rfc822Name found in SubjectAlternativeName; with two emails the second
     * overwrites the first, and it stays null when none is present.
     */
    private String email;

    /**
     * ключевое хранилище KeyStoreInfo(или null, если не указано в csr)
     */
    private KeyStoreInfo keyStoreInfo;

    /**
     * Requires a pkcs-9 extensionRequest attribute holding exactly one value; otherwise
     * IllegalArgumentException is thrown before any field is filled.
     */
    public CsrExtensions(PKCS10CertificationRequest csr) {
        AttributeTable attributes = new AttributeTable(csr.getCertificationRequestInfo().getAttributes());

        Attribute attribute = attributes.get(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        if (attribute == null) {
            throw new IllegalArgumentException("extensionRequest not found.");
        }

        ASN1Set values = attribute.getAttrValues();
        // An empty set or more than one value is rejected, so only the first element is ever
        // parsed as X509Extensions.
        if (values.size() != 1) {
            throw new IllegalArgumentException("extensionRequest should contain only X509Extensions value.");
        }

        X509Extensions extensions = X509Extensions.getInstance(values.getObjectAt(0));

        /** Извлечение параметров: SubjectAlternativeName */

        /** Извлекаем расширение SubjectAlternativeName из дополнительных записей os для запроса на выпуск сертификата */
        // извлекаенм все DNS-записи 
        X509Extension subjectAltNameExt = extensions.getExtension(X509Extensions.SubjectAlternativeName);
        // A missing SubjectAlternativeName leaves dnsNames empty and email null; neither is an
        // error.
        if (subjectAltNameExt != null) {
            // A parse failure is swallowed, so names collected before the exception stay in
            // dnsNames while the rest are lost.
            try {
                /** декодируем данные расширений сертификата */
                DERObject subjectAltNameSeq = ASN1Object.fromByteArray(subjectAltNameExt.getValue().getOctets());
                /** получаем из подготовленных данных Subject Alternative Name */
                GeneralNames generalNames = GeneralNames.getInstance(subjectAltNameSeq);
                /** извлекаем из этого расширения имена */
                GeneralName[] names = generalNames.getNames();
                // Order of the names is kept, so dnsNames follows the order in the request,
                // duplicates included.
                for (int i = 0; i < names.length; i++) {
                    GeneralName generalName = names[i];
                    int tag = generalName.getTagNo();
                    if (tag == GeneralName.dNSName) {
                        // Other name types, such as IP addresses or URIs, are skipped without
                        // notice.
                        dnsNames.add(generalName.getName().toString());
                    } else if (tag == GeneralName.rfc822Name) {
                        // тег rfc822Name содержит данные об электронной почте, указанной при формирования CSR'а
                        email = generalName.getName().toString();
                    }
                }
            } catch (IOException e) {
                // Ошибку парсинга игнорируем: имена из расширения не извлекаются
            }
        }

        /** Извлекаем дополнительную информацию о ключевом хранилище, если оно было указано при CSR */
        X509Extension extension = extensions.getExtension(KNCAObjectIdentifiers.keystore_branch);
        // Absent or undecodable keystore_branch leaves keyStoreInfo null rather than failing
        // construction.
        if (extension != null) {
            try {
                DERObject derObject = ASN1Object.fromByteArray(extension.getValue().getOctets());
                keyStoreInfo = KeyStoreInfo.getInstance(derObject);
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Returns the internal mutable list itself, so callers' changes alter this object's state.
     */
    public List<String> getDnsNames() {
        return dnsNames;
    }

    public String getEmail() {
        return email;
    }

    public KeyStoreInfo getKeyStoreInfo() {
        return keyStoreInfo;
    }
}
