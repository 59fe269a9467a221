/*
 * Signs XML documents with XMLDSig through Apache Santuario and checks those signatures in two
 * layouts. In the enveloped layout, one signature covers the whole document and is appended to the
 * root. In the element layout, a signature covers one element that carries an Id attribute and
 * sits under a parent chosen by XPath. Every public entry point picks the layout the same way: a
 * null or empty XPath means enveloped. Text is parsed by getDocument, XPath queries come from
 * initXPath so the ds and SOAP-ENV prefixes resolve, and results go back to text through the two
 * getXmlString overloads; in the element layout, the signed element's Id is declared a DOM ID
 * before signing or checking, so the '#id' reference can be followed.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.provider.utils.verifier.Verifier;
import kz.gov.quaberex.provider.utils.verifier.VerifierFlags;
import kz.gov.quaberex.provider.utils.verifier.VerifyXMLSignatureResult;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Вспомогательный класс для raboty s XML документами
 */
public class XMLUtil {
    /**
     * Charset used by getDocument to turn the input string into the byte stream handed to the
     * parser.
     */
    private static final String UTF_8_ENCODING = "utf-8";

    /**
     * Resolves prefixes for the XPath objects built by initXPath. SOAP-ENV maps to the SOAP 1.1
     * envelope namespace and every other prefix, ds included, maps to the XML Signature namespace.
     * The reverse lookup gives SOAP-ENV for the envelope namespace and ds for any other namespace.
     */
    static class PkiNamespaceContext implements NamespaceContext {
        @Override
        public String getNamespaceURI(String prefix) {
            // Any prefix that is not exactly SOAP-ENV falls through to the signature namespace, so
            // an unknown prefix in an expression does not fail but silently selects elements in
            // the signature namespace.
            if (prefix.equals("SOAP-ENV")) {
                return "http://schemas.xmlsoap.org/soap/envelope/";
            }
            return "http://www.w3.org/2000/09/xmldsig#";
        }

        @Override
        public String getPrefix(String namespaceURI) {
            if (namespaceURI.equals("http://schemas.xmlsoap.org/soap/envelope/")) {
                return "SOAP-ENV";
            }
            return "ds";
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            return null;
        }
    }

    /**
     * Создает XMLDSig ЭЦП XML документа
     *
     * @param xmlSource                   XML документ
     * @param keyStore                    KeyStore KalkanProvider
     * @param alias                       Алиас подписывающего сертификата
     * @param password                    Пароль закрытого ключа
     * @param tbsElementXPath             XPath подписываемого элемента XML. Null или пустая строка для enveloped подписи
     * @param signatureParentElementXPath XPath родительского элемента в который следует вставить элемент ЭЦП.
     *                                    Можно указать null или пустую строку для enveloped подписи
     * @param provider                    Адаптированный под новый формат ключа AKKalkanProvider
     * @return XML документ с ЭЦП
     * @throws ProviderUtilException    Выбрасывает ProviderUtilException
     * @throws KeyStoreException        Выбрасывает KeyStoreException Если не удалось создать объект типа keyStoreType
     * @throws NoSuchAlgorithmException Выбрасывает NoSuchAlgorithmException В случае отсутствия требуемого алгоритма, или же: Если не удалось восстановить ключ, поскольку в качестве недавно запрошенного алгоритма указан неизвестный алгоритм.
     * @throws UnrecoverableKeyException Выбрасывает UnrecoverableKeyException Если не удалось восстановить ключ (например, неверный пароль)
     * @throws XMLSecurityException     Выбрасывает XMLSecurityException
     * @throws TransformerException     в случае исключительной ситуации при преобразовании документа в строку
     * @throws IOException              в случае ошибки ввода-вывода
     */
    public static String createXmlSignature(String xmlSource, KeyStore keyStore, String alias, char[] password,
                                            String tbsElementXPath, String signatureParentElementXPath,
                                            Provider provider)
            throws ProviderUtilException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            XMLSecurityException, IOException, TransformerException {
        // Loads the private key and certificate chain for alias from the key store, then delegates
        // to the SigningEntity overload with the same XPaths, which does all parsing and signing.
        SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(keyStore, alias, password);
        return createXmlSignature(signingEntity, xmlSource, tbsElementXPath, signatureParentElementXPath, provider);
    }

    /**
     * Создает XMLDSig ЭЦП XML документа
     *
     * @param signingEntity Сущность с ключом подписи
     * @param xmlSource     XML документ
     * @param provider      Адаптированный под новый формат ключа AKKalkanProvider
     * @return XML документ с ЭЦП
     * @throws ProviderUtilException Выбрасывает ProviderUtilException
     */
    public static String createXmlSignature(SigningEntity signingEntity, String xmlSource, Provider provider) throws ProviderUtilException {
        // Passing null for both XPaths selects the enveloped branch: the whole document is signed
        // and the signature is placed under the root element.
        return createXmlSignature(signingEntity, xmlSource, null, null, provider);
    }

    /**
     * Создает XMLDSig ЭЦП XML документа
     * @param signingEntity Сущность с ключом подписи
     * @param xmlSource     XML документ
     * @param tbsElementXPath Xpath подписываемого элемента XML. Null или пустая строка для enveloped подписи
     * @param provider      Адаптированный под новый формат ключа AKKalkanProvider
     * @return XML документ с ЭЦП
     * @throws ProviderUtilException Выбрасывает ProviderUtilException
     */
    public static String createXmlSignature(SigningEntity signingEntity, String xmlSource, String tbsElementXPath,
                                            String signatureParentElementXPath, Provider provider) throws ProviderUtilException {
        // Null and empty both mean enveloped, and then signatureParentElementXPath is ignored,
        // because the enveloped branch always appends the signature to the root.
        boolean isEmptyTbsElement = tbsElementXPath == null || tbsElementXPath.isEmpty();

        // Only an exact, case-insensitive match of the two XPath strings is rejected, for example
        // tbs '//Patient' with parent '//patient'. Two different expressions that select the same
        // element pass this check.
        if (!isEmptyTbsElement && signatureParentElementXPath != null && signatureParentElementXPath
                .equalsIgnoreCase(tbsElementXPath)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT,
                    "При подписи элемента XML, " + "элемент подписи не может быть " + "родительским" +
                            " элементом подписи.");
        }

        // Создаем XML documenta
        Document document;
        try {
            // Parse failures, including a rejected DOCTYPE declaration, are wrapped as
            // UNABLE_TO_PARSE_XML before any key material is read.
            document = getDocument(xmlSource);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, ex);
        }

        PrivateKey privateKey = signingEntity.getKey();
        // The first certificate of the chain is treated as the signer's certificate. It is
        // embedded in KeyInfo, and its own signature algorithm OID decides which XMLDSig
        // algorithms are used below.
        X509Certificate x509Certificate = signingEntity.getCertificateChain().get(0);
        String sigAlgOid = x509Certificate.getSigAlgOID();

        String signMethod;
        String digestMethod;
        // Maps the certificate's signature algorithm OID to a SignatureMethod and DigestMethod URI
        // pair; for example, the OID of sha256WithRSAEncryption yields rsa-sha256 for the
        // signature and xmlenc#sha256 for the reference digest. Any OID outside the four listed
        // constants ends in an unchecked IllegalArgumentException that is not wrapped in
        // ProviderUtilException.
        if (sigAlgOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
            digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha1";
        } else if (sigAlgOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
            digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
        } else if (sigAlgOid.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
            signMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
            digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
        } else if (sigAlgOid.equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())) {
            signMethod = "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512";
            digestMethod = "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512";
        } else {
            throw new IllegalArgumentException("Incorrect algorithm: " + sigAlgOid);
        }

        try {
            if (isEmptyTbsElement) {
                // Enveloped layout: the empty reference URI means the whole document, and the
                // enveloped-signature transform removes the Signature element itself from the
                // digested data before canonicalization with comments.
                Transforms transforms = new Transforms(document);
                transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
                transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

                XMLSignature xmlSignature = new XMLSignature(document, "", signMethod);
                // The Signature element is attached to the root before the reference is added and
                // sign is called. The digest is therefore computed over the document in its final
                // shape, with the enveloped transform cutting the signature out of it.
                document.getDocumentElement().appendChild(xmlSignature.getElement());
                xmlSignature.addDocument("", transforms, digestMethod);

                // Embeds the signer's certificate in KeyInfo. The verification methods below read
                // the certificate back from there and fail with SIGNER_CERTIFICATE_NOT_FOUND when
                // it is absent.
                xmlSignature.addKeyInfo(x509Certificate);
                xmlSignature.sign(privateKey);
            } else {
                XPath xPath = initXPath();
                try {
                    // Пока работает если в XML только один подписываемый элемент
                    Element tbsEl = (Element) xPath.evaluate(tbsElementXPath, document, XPathConstants.NODE);
                    // A null result means the XPath matched nothing; when it matches several
                    // elements, NODE evaluation yields the first in document order.
                    if (tbsEl == null) {
                        throw new ProviderUtilException(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT,
                                "Указанный для подписи элемент " + tbsElementXPath + " не найден");
                    }

                    // getAttribute returns an empty string, not null, for a missing attribute, so
                    // this test covers both a missing Id and an empty one.
                    String idAttr = tbsEl.getAttribute("Id");
                    if (idAttr.isEmpty()) {
                        throw new ProviderUtilException(ProviderUtilExceptionCode.CREATE_XML_SIGNATURE_CONSTRAINT,
                                "Указанный для подписи элемент не содержит атрибут 'Id'");
                    }


                    // Declares Id as a DOM ID attribute, so the '#' + idAttr reference can be
                    // resolved to this element through getElementById when sign computes the
                    // digest.
                    tbsEl.setIdAttribute("Id", true);

                    Transforms transforms = new Transforms(document);
                    transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

                    // SignedInfo is canonicalized here with exclusive canonicalization, while the
                    // referenced element goes through inclusive canonicalization with comments
                    // from the transforms above.
                    XMLSignature xmlSignature = new XMLSignature(document, "", signMethod,
                            "http://www.w3.org/2001/10/xml-exc-c14n#");
                    // For an element with Id='abc' the reference URI becomes '#abc'.
                    xmlSignature.addDocument('#' + idAttr, transforms, digestMethod);
                    xmlSignature.addKeyInfo(x509Certificate);
                    xmlSignature.sign(privateKey);

                    // The signature is computed first and only then inserted, either under the
                    // first node the parent XPath selects or, when that XPath is null, under the
                    // document root.
                    if (signatureParentElementXPath != null) {
                        Element signatureParentElement = (Element) xPath.evaluate(signatureParentElementXPath, document, XPathConstants.NODE);
                        signatureParentElement.appendChild(xmlSignature.getElement());
                    } else {
                        document.getDocumentElement().appendChild(xmlSignature.getElement());
                    }
                } catch (XPathExpressionException e) {
                    // A malformed XPath, whether for the signed element or for the parent, is
                    // reported as UNABLE_TO_PARSE_XML rather than as a signing failure.
                    throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
                }
            }

            // The whole document is serialized without indentation, so the signed content is not
            // reformatted before it is returned.
            return getXmlString(document);
        } catch (XMLSecurityException | IOException | TransformerException e) {
            // Santuario, serialization and I/O failures all surface as XML_SEC_PROCESSING_FAILURE;
            // a ProviderUtilException raised inside the try passes through unchanged.
            throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SEC_PROCESSING_FAILURE, e);
        }
    }

    /**
     * Проверяет XMLDSig ЭЦП XML документа
     *
     * @param document XML документа
     * @throws ProviderUtilException Выбрасывает ProviderUtilException
     */
    public static void verifyXmlSignature(Document document, Provider provider) throws ProviderUtilException {
        // A null XPath selects the enveloped branch of the overload below.
        verifyXmlSignature(document, null, provider);
    }

    /**
     * Returns normally only if every signature found has an embedded certificate and a valid
     * signature value; the first failing signature stops the loop with an exception. The
     * certificate itself is not checked against any CA here.
     */
    public static void verifyXmlSignature(Document document, String signatureParentElementXPath, Provider provider) throws ProviderUtilException {
        boolean isEnveloped = signatureParentElementXPath == null || signatureParentElementXPath.isEmpty();
        if (isEnveloped) {
            Element rootEl = document.getDocumentElement();
            // getElementsByTagName matches the qualified name literally and searches all
            // descendants of the root. Only signatures written with the ds prefix are found; one
            // with another prefix or a default namespace is not seen.
            NodeList listSignatureEl = rootEl.getElementsByTagName("ds:Signature");

            int length = listSignatureEl.getLength();

            if (length < 1) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND);
            }

            // Walks the list from the last match to the first; with three signatures the indices
            // visited are 2, 1, 0.
            for (int i = 0; i < length; i++) {
                int currentIndex = length - 1 - i;
                Element signatureEl = (Element) listSignatureEl.item(currentIndex);
                verifySignature(signatureEl);
            }
        } else {
            try {
                XPath xpath = initXPath();
                // Unlike the enveloped branch, only Signature elements that are direct children of
                // nodes matched by the parent XPath are considered, and the ds prefix resolves
                // through PkiNamespaceContext.
                NodeList sigList = (NodeList) xpath.evaluate(signatureParentElementXPath + "/ds:Signature", document, XPathConstants.NODESET);

                if (sigList.getLength() < 1) { // exception if no signaturees
                    throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND);
                }

                for (int i = 0; i < sigList.getLength(); i++) {
                    Element sigElement = (Element) sigList.item(i);
                    // The first Reference in SignedInfo that has a URI attribute names the signed
                    // element; for URI '#abc', replaceFirst leaves 'abc'.
                    Element refElement = (Element) xpath.evaluate("ds:SignedInfo/ds:Reference[@URI]", sigElement, XPathConstants.NODE);
                    String refURI = refElement.getAttribute("URI").replaceFirst("#", "");

                    // The resolver returns refURI for any variable name, so $id in the next
                    // expression is bound to this signature's target. It is replaced on each
                    // iteration, so each signature looks up its own element.
                    xpath.setXPathVariableResolver(name -> refURI);
                    Element signedEl = (Element) xpath.evaluate("//*[@Id=$id]", document, XPathConstants.NODE);
                    // Registers the found element's Id as a DOM ID, so Santuario can dereference
                    // '#abc' while it recomputes the reference digest.
                    signedEl.setIdAttribute("Id", true);

                    verifySignature(sigElement);
                }
            } catch (XPathExpressionException e) {
                // XPath syntax errors in the parent expression are reported as
                // UNABLE_TO_PARSE_XML.
                throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
            }
        }
    }

    /**
     * Same traversal as the void overload, but each signature yields a VerifyXMLSignatureResult
     * instead of an exception for a bad value. When verifierFlags is not null, the certificate is
     * also checked against caCertList and crlList. In the element layout, finding no signatures
     * returns an empty set rather than throwing.
     */
    public static Set<VerifyXMLSignatureResult> verifyXmlSignature(Document document, String signatureParentElementXPath,
                                                                   VerifierFlags verifierFlags, Collection<X509Certificate> caCertList,
                                                                   Collection<X509CRL> crlList, Provider provider)
            throws ProviderUtilException, NoSuchAlgorithmException, XMLSecurityException, NoSuchProviderException,
            IOException, TransformerException, CertificateException, CertificateParsingException,
            InvalidAlgorithmParameterException, CertPathBuilderException {

        Set<VerifyXMLSignatureResult> resultSet = new HashSet<>();
        boolean isEnveloped = signatureParentElementXPath == null || signatureParentElementXPath.isEmpty();
        if (isEnveloped) {
            Element rootEl = document.getDocumentElement();
            NodeList listSignatureEl = rootEl.getElementsByTagName("ds:Signature");

            int length = listSignatureEl.getLength();
            if (length < 1) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND);
            }

            for (int i = 0; i < length; i++) {
                int currentIndex = length - 1 - i;
                Element signatureEl = (Element) listSignatureEl.item(currentIndex);
                VerifyXMLSignatureResult result = verifySignature(signatureEl, caCertList, crlList, verifierFlags);
                // In the enveloped layout the attached text is the whole document, signatures
                // included, serialized again for each signature.
                result.setXmlDataAsString(getXmlString(document));

                resultSet.add(result);
            }

        } else {
            try {
                XPath xpath = initXPath();
                // Находим все ЭЦП в XML документе
                NodeList sigList = (NodeList) xpath.evaluate(signatureParentElementXPath + "/ds:Signature", document, XPathConstants.NODESET);

                for (int i = 0; i < sigList.getLength(); i++) {
                    Element sigElement = (Element) sigList.item(i);
                    // Same reference lookup and Id registration as in the void overload, done
                    // before the signature is checked.
                    Element refElement = (Element) xpath.evaluate("ds:SignedInfo/ds:Reference[@URI]", sigElement, XPathConstants.NODE);
                    String refURI = refElement.getAttribute("URI").replaceFirst("#", "");

                    xpath.setXPathVariableResolver(name -> refURI);
                    Element signedEl = (Element) xpath.evaluate("//*[@Id=$id]", document, XPathConstants.NODE);
                    signedEl.setIdAttribute("Id", true);

                    VerifyXMLSignatureResult result = verifySignature(sigElement, caCertList, crlList, verifierFlags);
                    // Element-layout results carry the referenced Id without the '#' and only the
                    // signed element, serialized with indentation.
                    result.setId(refURI);
                    result.setXmlDataAsString(getXmlString(signedEl));

                    resultSet.add(result);
                }
            } catch (XPathExpressionException e) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
            }

        }
        return resultSet;
    }

    /**
     * Throws SIGNER_CERTIFICATE_NOT_FOUND when KeyInfo holds no X509 certificate and
     * XML_SIGNATURE_NOT_VALID when the check fails. checkSignatureValue also recomputes the
     * reference digests, which is why element Ids must already be registered before this is
     * called.
     */
    private static void verifySignature(Element sigElement) throws ProviderUtilException {
        try {
            XMLSignature signature = new XMLSignature(sigElement, "");
            KeyInfo ki = signature.getKeyInfo();
            X509Certificate x509Certificate = ki.getX509Certificate();

            if (x509Certificate == null) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
            }

            if (!signature.checkSignatureValue(x509Certificate)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_NOT_VALID);
            }
        } catch (XMLSecurityException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SEC_PROCESSING_FAILURE, e);
        }
    }

    /**
     * Builds a result for one signature. With verifierFlags set, the certificate is checked first,
     * and because && short-circuits, the signature value is checked only when the certificate
     * result is valid. With null flags, the signature value alone decides validity. A missing
     * certificate is an exception, not an invalid result.
     */
    @Deprecated
    private static VerifyXMLSignatureResult verifySignature(Element sigElement, Collection<X509Certificate> caCertList,
                                                            Collection<X509CRL> crlList, VerifierFlags verifierFlags)
            throws XMLSignatureException, XMLSecurityException, KeyResolverException, CertificateParsingException,
            CertificateException, IOException, NoSuchAlgorithmException, NoSuchProviderException, ProviderUtilException,
            InvalidAlgorithmParameterException, CertPathBuilderException {
        // Создаем XML сигнатуру из полученного элемента
        XMLSignature signature = new XMLSignature(sigElement, "");
        KeyInfo ki = signature.getKeyInfo();
        X509Certificate x509Certificate = ki.getX509Certificate();
        VerifyXMLSignatureResult result = new VerifyXMLSignatureResult();

        if (x509Certificate != null) {
            // Проверяем сертификат если VerifierFlags не null
            if (verifierFlags != null) {
                result.setVerifyX509CertifcateResult(
                        Verifier.verifyX509Certificate(x509Certificate, caCertList, crlList, verifierFlags));
                result.setValid(result.getVerifyX509CertifcateResult().isValid()
                                        && signature.checkSignatureValue(x509Certificate));
            } else {
                result.setValid(signature.checkSignatureValue(x509Certificate));
            }
        } else {
            throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
        }

        return result;
    }

    /**
     * Проверяет XMLDSig ЭЦП XML документа
     * <p>
     * Пример: {@code XMLUtil.verifyXmlSignature(document, "//Patient", VerifierFlags.BASIC, tokenProvider.getMapCaCert(), null, tokenProvider.getCryptoProvider()) }
     *
     * @param document            XML документа
     * @param verifierFlags       Флаги проверки сертификатов. VerifierFlags.BASIC для базовой проверки сертификата.
     *                            При null проверка сертификата не выполняется
     * @param mapCaCert           Карта с сертификатами ЦУС PKI. Алиас -> Сертификат
     * @param signatureParentElementXPath XPath родительского элемента в котором следует искать элемент ЭЦП.
     *                            Можно указать null или пустую строку для enveloped подписи
     * @param ocspUrl             Url сервис OCSP. Можно указать null для вызываемой функции
     * @param provider            Адаптированный под новый формат ключа AKKalkanProvider
     * @return Возвращает набор результатов проверки VerifyXMLSignatureResult.
     * @throws ProviderUtilException Выбрасывает ProviderUtilException
     * @throws XMLSecurityException  Выбрасывает XMLSecurityException
     */
    @Deprecated
    public static Set<VerifyXMLSignatureResult> verifyXmlSignature(Document document,
                                                                   String signatureParentElementXPath,
                                                                   VerifierFlags verifierFlags,
                                                                   Map<String, X509Certificate> mapCaCert,
                                                                   URL ocspUrl,
                                                                   Provider provider) throws ProviderUtilException,
            NoSuchAlgorithmException, XMLSecurityException, NoSuchProviderException, IOException, TransformerException,
            CertificateException, CertificateParsingException, OCSPException {
        // Variant that checks certificates through Verifier with mapCaCert, the provider and
        // ocspUrl instead of CA and CRL collections. It inlines the per-signature logic of the
        // private verifySignature, including the short-circuit that skips the signature value when
        // the certificate is rejected.
        Set<VerifyXMLSignatureResult> resultSet = new HashSet<>();
        boolean isEnveloped = signatureParentElementXPath == null || signatureParentElementXPath.isEmpty();
        if (isEnveloped) {
            Element rootEl = document.getDocumentElement();
            NodeList listSignatureEl = rootEl
                    .getElementsByTagName("ds:Signature");

            int length = listSignatureEl.getLength();

            if (length < 1) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND );
            }

            for (int i = 0; i < length; i++) {
                // Reverse order matters here: the NodeList from getElementsByTagName is live, and
                // each checked signature is removed below, so visiting from the end keeps the
                // indices of signatures not yet visited unchanged.
                int currentIndex = length - 1 - i;
                Element signatureEl = (Element) listSignatureEl.item(currentIndex);
                XMLSignature signature = new XMLSignature(signatureEl, "");
                KeyInfo ki = signature.getKeyInfo();
                X509Certificate x509Certificate = ki.getX509Certificate();
                VerifyXMLSignatureResult result = new VerifyXMLSignatureResult();
                if (x509Certificate != null) {
                    // Проверяем сертификат если VerifierFlags не null
                    if (verifierFlags != null) {
                        result.setVerifyX509CertifcateResult(Verifier.verifyX509Certificate(x509Certificate
                                , mapCaCert, provider, ocspUrl, verifierFlags));
                        result.setValid(result.getVerifyX509CertifcateResult().isValid() &&
                                signature.checkSignatureValue(x509Certificate));
                    } else {
                        result.setValid(signature.checkSignatureValue(x509Certificate));
                    }

                } else {
                   throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
                }

                // Removal changes the caller's document, and the text attached to this result is
                // the document after removal. With two signatures, the first result (the later one
                // in document order) still contains the other signature, and the second result
                // contains neither.
                signatureEl.getParentNode().removeChild(signatureEl); // удаляем подпись
                result.setXmlDataAsString(getXmlString(document));

                resultSet.add(result);
            }

        } else {
            try {
                XPath xpath = initXPath();
                // Находим все ЭЦП в XML документе
                NodeList sigList = (NodeList) xpath.evaluate(signatureParentElementXPath + "/ds:Signature", document, XPathConstants.NODESET);

                // Nothing is removed in the element layout, and, as in the collection-based
                // overload, no match yields an empty set.
                for (int i = 0; i < sigList.getLength(); i++) {
                    Element sigElement = (Element) sigList.item(i);
                    Element refElement = (Element) xpath.evaluate("ds:SignedInfo/ds:Reference[@URI]", sigElement, XPathConstants.NODE);

                    String refURI = refElement.getAttribute("URI").replaceFirst("#", "");

                    xpath.setXPathVariableResolver(name -> refURI);
                    Element signedEl = (Element) xpath.evaluate("//*[@Id=$id]", document, XPathConstants.NODE);
                    signedEl.setIdAttribute("Id", true);

                    XMLSignature signature = new XMLSignature(sigElement, "");
                    KeyInfo ki = signature.getKeyInfo();
                    X509Certificate x509Certificate = ki.getX509Certificate();
                    VerifyXMLSignatureResult result = new VerifyXMLSignatureResult();
                    if (x509Certificate != null) {
                        // Проверяем сертификат если VerifierFlags не null
                        if (verifierFlags != null) {
                            result.setVerifyX509CertifcateResult(Verifier.verifyX509Certificate(x509Certificate
                                    , mapCaCert, provider, ocspUrl, verifierFlags));
                            result.setValid(result.getVerifyX509CertifcateResult().isValid() &&
                                    signature.checkSignatureValue(x509Certificate));
                        } else {
                            result.setValid(signature.checkSignatureValue(x509Certificate));
                        }

                    } else {
                        throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
                    }
                    result.setId(refURI);
                    result.setXmlDataAsString(getXmlString(signedEl));

                    resultSet.add(result);
                }
            } catch (XPathExpressionException e) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
            }
        }
        return resultSet;
    }

    /**
     * Collects the embedded signer certificates without checking any signature or certificate. It
     * uses the same layout rules and order as the verification methods: last ds:Signature first
     * for enveloped documents, otherwise Signature children of the parent XPath in document order.
     * Any signature without a certificate aborts the whole call.
     */
    public static List<X509Certificate> getX509Certificates(Document document, String signatureParentElementXPath, Provider provider)
            throws ProviderUtilException, XMLSecurityException {
        List<X509Certificate> resultList = new ArrayList<>();
        boolean isEnveloped = signatureParentElementXPath == null || signatureParentElementXPath.isEmpty();
        if (isEnveloped) {
            Element rootEl = document.getDocumentElement();
            NodeList listSignatureEl = rootEl
                    .getElementsByTagName("ds:Signature");

            int length = listSignatureEl.getLength();

            if (length < 1) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.XML_SIGNATURE_OUT_OF_BOUND );
            }

            // Reverse order, as in the verification methods, so the certificate of the last
            // signature in the document comes first in the list.
            for (int i = 0; i < length; i++) {
                int currentIndex = length - 1 - i;
                Element signatureEl = (Element) listSignatureEl.item(currentIndex);
                XMLSignature signature = new XMLSignature(signatureEl, "");
                KeyInfo ki = signature.getKeyInfo();
                X509Certificate x509Certificate = ki.getX509Certificate();

                if (x509Certificate != null) {
                    resultList.add(x509Certificate);
                } else {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
                }
            }
        } else {
            try {
                XPath xpath = initXPath();
                // Находим все ЭЦП в XML документе
                NodeList sigList = (NodeList) xpath.evaluate(signatureParentElementXPath + "/ds:Signature", document,
                                                             XPathConstants.NODESET);

                for (int i = 0; i < sigList.getLength(); i++) {
                    Element sigElement = (Element) sigList.item(i);
                    Element refElement = (Element) xpath.evaluate("ds:SignedInfo/ds:Reference[@URI]", sigElement,
                                                                  XPathConstants.NODE);

                    String refURI = refElement.getAttribute("URI").replaceFirst("#", "");

                    xpath.setXPathVariableResolver(name -> refURI);
                    Element signedEl = (Element) xpath.evaluate("//*[@Id=$id]", document,
                                                                XPathConstants.NODE);
                    signedEl.setIdAttribute("Id", true);

                    XMLSignature signature = new XMLSignature(sigElement, "");
                    KeyInfo ki = signature.getKeyInfo();
                    X509Certificate x509Certificate = ki.getX509Certificate();

                    if (x509Certificate != null) {
                        resultList.add(x509Certificate);
                    } else {
                        throw new ProviderUtilException(ProviderUtilExceptionCode.SIGNER_CERTIFICATE_NOT_FOUND);
                    }
                }
            } catch (XPathExpressionException e) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.UNABLE_TO_PARSE_XML, e);
            }
        }

        // The returned list is read-only; adding to it throws UnsupportedOperationException.
        return Collections.unmodifiableList(resultList);
    }

    /**
     * Находит все подписываемые элментны XML и возвращает результат в виде списка XPath
     * <p>
     * Пример возврата:
     * {@code /RegistryOfPatientMovement1401/MessageData[@Id='2842de4d-7551-40e8-b67a-68345b9e6024']/InformationAboutPatientMovement/DateEnd
     * /RegistryOfPatientMovement1401/InformationAboutPatientMovement/Doctor[@Id='e0ae2f90-003f-4545-877f-d6ca226bbed4']/TypeDoctor }
     *
     * @param document XML документ
     * @return Возвращает список XPath с подписываемыми элементами XML
     * @throws XPathExpressionException Выбрасывает исключительную ситуацию XPathExpressionException
     */
    public static List<String> getTbsElementXPathes(Document document) throws XPathExpressionException {
        // For each element with an Id attribute, walks parent links up to the document node and
        // prepends one step per node, building the path from the leaf outward. Ancestors with an
        // Id get an [@Id='...'] predicate, others just their tag name.
        List<String> resultList = new ArrayList<>();

        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodeList = (NodeList) xpath.evaluate("//*[@Id]", document, XPathConstants.NODESET);

        int size = nodeList.getLength();

        for (int i = 0; i < size; i++) {
            Node node = nodeList.item(i);
            String result = null;

            while (node != null) {
                if (node instanceof Element) {
                    Element element = (Element) node;
                    String idAttribute = element.getAttribute("Id");
                    String elementName = idAttribute.isEmpty()
                                        ? element.getTagName()
                                        : element.getTagName() + "[@Id='" + idAttribute + "']";

                    // Example: for <Doctor Id='d1'> inside <Movement> inside root <Reg>, result
                    // grows from "Doctor[@Id='d1']" to "Movement/Doctor[@Id='d1']" to
                    // "Reg/Movement/Doctor[@Id='d1']".
                    result = result == null ? elementName : elementName + "/" + result;
                } else {
                    // For an element in a parsed document, the only non-element ancestor is the
                    // document node, whose name '#document' becomes the first step.
                    result = result == null ? node.getNodeName() : node.getNodeName() + "/" + result;
                }

                node = node.getParentNode();
            }

            if (result != null) {
                // Stripping '#document' keeps the slash after it, turning
                // "#document/Reg/Movement/Doctor[@Id='d1']" into the absolute path
                // "/Reg/Movement/Doctor[@Id='d1']".
                resultList.add(result.replace("#document", ""));
            }
        }

        return resultList;
    }

    /**
     * Создает Document из строки с XML кодом
     * @param xml строка с XML кодом
     * @return Document with parsed XML data
     * @throws ParserConfigurationException в случае ошибки конфугирации парсера
     * @throws SAXException                 в случае ошибки разбора XML
     * @throws IOException                  в случае ошибки ввода-вывода
     */
    public static Document getDocument(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        // Each call creates a new factory and builder, so no parser state is shared between calls.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // protect against XXE attacks
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Namespace awareness lets prefixed XPath steps such as ds:Signature match by namespace
        // and lets Santuario recognize elements in the signature namespace.
        dbf.setNamespaceAware(true);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();

        // The string is encoded as UTF-8 bytes and parsed from memory.
        return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes(UTF_8_ENCODING)));
    }

    /**
     * Возвращает XML Документ преобразованный в строчный тип
     * @param document XML Документ
     * @return строчный тип данных документа
     * @throws TransformerException в случае исключительной ситуации при преобразовании документа в строку
     * @throws IOException          исключительная ситуация ввода-вывода IOException
     */
    private static String getXmlString(Document document) throws TransformerException, IOException {
        // Uses a default identity transformer, so no indentation is added and the document keeps
        // its whitespace. Closing a StringWriter does not discard the text already written.
        try (StringWriter os = new StringWriter()) {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            trans.transform(new DOMSource(document), new StreamResult(os));

            return os.toString();
        }
    }

    /**
     * Возвращает XML документ построчно. Выравнивание строк согласно форматированию XML
     * @param el XML Element Объект, который необходимо конвертировать в XML документ
     * @return XML документ построчно
     * @throws TransformerException в случае исключительной ситуации при преобразовании документа в строку
     * @throws IOException          исключительная ситуация ввода-вывода IOException
     */
    private static String getXmlString(Element el) throws TransformerException, IOException {
        // Writes only the given element's subtree with indentation on; the added whitespace means
        // this text can differ from the content that was digested.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        try (StringWriter sw = new StringWriter()) {
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(el);
            transformer.transform(source, result);

            // getWriter returns the same StringWriter, so this yields the collected text.
            return result.getWriter().toString();
        }
    }

    /**
     * Creates a fresh XPath on each call with PkiNamespaceContext attached. Callers set their own
     * variable resolver on it, so one method's resolver never leaks into another.
     */
    private static XPath initXPath() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new PkiNamespaceContext());

        return xpath;
    }
}
