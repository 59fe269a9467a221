/*
 * Creates and checks enveloped XML signatures with XAdES qualifying properties and a signature
 * timestamp. createXAdES parses the XML and picks signature and digest URIs from the certificate's
 * signature OID. It signs the document and a SignedProperties block holding the signing time,
 * certificate digest and DER IssuerSerial, then timestamps the canonical SignatureValue and adds
 * that token as an unsigned property. verifyXAdES takes the signature back apart and checks the
 * signature value, certificate digest, IssuerSerial and timestamp. Only verifyXAdES writes the two
 * instance fields, so the getters report the most recent verification on that instance.
 */
package kz.gov.quaberex.provider.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.DERInteger;
import kz.gov.quaberex.kalkan.asn1.DERObject;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralName;
import kz.gov.quaberex.kalkan.asn1.x509.GeneralNames;
import kz.gov.quaberex.kalkan.asn1.x509.IssuerSerial;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.tsp.TSPException;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import kz.gov.quaberex.kalkan.util.encoders.Base64;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.provider.utils.model.TSAProfile;
import kz.gov.quaberex.reference.KalkanHashAlgorithm;
import kz.gov.quaberex.reference.TSAPolicy;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XADESUtil {

	/**
	 * Used as the Type of the second reference, the one that points at SignedProperties.
	 */
	final public static String XADES_SIGNED_PROPERTIES_URI = "http://uri.etsi.org/01903#SignedProperties";

	final public static String XADES = "xades";
	final public static String DS = "ds";

	/**
	 * Elements are made with plain createElement, so the prefix exists only inside the literal tag
	 * name. Verification searches by these exact qualified names, so a document using other
	 * prefixes fails with XML_TAG_NOT_FOUND.
	 */
	final public static String DS_ = DS + ":";
	final public static String XADES_ = XADES + ":";

	final public static String XADES_CERT = XADES_ + "Cert";
	final public static String XADES_CERT_DIGEST = XADES_ + "CertDigest";
	final public static String XADES_ENCAPSULATED_TIME_STAMP = XADES_ + "EncapsulatedTimeStamp";
	final public static String XADES_ISSUER_SERIAL_V2 = XADES_ + "IssuerSerialV2";
	final public static String XADES_QUALIFYING_PROPERTIES = XADES_ + "QualifyingProperties";
	final public static String XADES_SIGNATURE_TIME_STAMP = XADES_ + "SignatureTimeStamp";
	final public static String XADES_SIGNED_PROPERTIES = XADES_ + "SignedProperties";
	final public static String XADES_SIGNED_SIGNATURE_PROPERTIES = XADES_ + "SignedSignatureProperties";
	final public static String XADES_SIGNING_CERTIFICATE_V2 = XADES_ + "SigningCertificateV2";
	final public static String XADES_UNSIGNED_PROPERTIES = XADES_ + "UnsignedProperties";
	final public static String XADES_UNSIGNED_SIGNATURE_PROPERTIES = XADES_ + "UnsignedSignatureProperties";

	final public static String XADES_SIGNING_TIME = XADES_ + "SigningTime";
	final public static String XADES_132_URI = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * Set only by verifyXAdES, and null before it runs.
	 */
	private TimeStampToken timeStampToken;
	private X509Certificate signerCert;

	public String createXAdES(String xmlSource, KeyStore keyStore, String alias, char[] password, Provider provider)
			throws ParserConfigurationException, SAXException, IOException, UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException, XMLSecurityException, CertificateExpiredException,
			CertificateNotYetValidException, NoSuchProviderException, CertStoreException, TSPException, CMSException,
			ProviderUtilException, TransformerException, CertificateEncodingException {
		Document doc = XMLUtil.getDocument(xmlSource);
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
		X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
		
		// The issuer's algorithm for signing the certificate picks the XML algorithms, not the key
		// itself. For example, sha256WithRSAEncryption gives rsa-sha256 and xmlenc#sha256, and any
		// OID not matched by the first three branches falls through to GOST 2015-512.
		String sigAlgOid = cert.getSigAlgOID();
		String signMethod, digestMethod;
		KalkanHashAlgorithm hashAlg;
		if (sigAlgOid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha1";
			hashAlg = KalkanHashAlgorithm.HASH_SHA1;
		} else if (sigAlgOid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
			hashAlg = KalkanHashAlgorithm.HASH_SHA256;
		} else if (sigAlgOid.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
			hashAlg = KalkanHashAlgorithm.HASH_GOST34311;
		} else {
			signMethod = "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512";
			digestMethod = "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512";
			hashAlg = KalkanHashAlgorithm.HASH_GOST3411_2015_512;
		}
		

		// Main Signature Block
		XMLSignature xs = new XMLSignature(doc, "", signMethod);
		// Every id derives from this value: the signature id, reference "-ref0", SignedProperties
		// "-sigprops", and the QualifyingProperties Target.
		UUID uuid = UUID.randomUUID();
		String sigid = "sig-"+uuid;
		xs.setId(sigid);
		
		Transforms trans = new Transforms(doc);
		// The reference URI "" covers the whole document, and the signature is later appended
		// inside the root. The enveloped transform removes it from the digest, so the value does
		// not depend on itself.
		trans.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		trans.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		
		xs.addKeyInfo(cert);
		xs.addDocument("", trans, digestMethod, sigid+"-ref0", null);
		
		Element sigEl = xs.getElement();
		// The signature becomes the last child of the root, and verifyXAdES finds it there by
		// walking back from the last child.
		doc.getDocumentElement().appendChild(sigEl);
		
		//XAdES SignedProperties
		Element qualPropsEl = doc.createElementNS(XADES_132_URI, XADES_QUALIFYING_PROPERTIES);
		// Adds a line-break text node so the serialized output is indented.
		XMLUtils.addReturnToElement(qualPropsEl);
		
		Element sigPropsEl = doc.createElement(XADES_SIGNED_PROPERTIES);
		XMLUtils.addReturnToElement(sigPropsEl);
		Element sigSigPropsEl = doc.createElement(XADES_SIGNED_SIGNATURE_PROPERTIES);
		XMLUtils.addReturnToElement(sigSigPropsEl);
		Element sigTimeEl = doc.createElement(XADES_SIGNING_TIME);
		Element sigCertV2El = doc.createElement(XADES_SIGNING_CERTIFICATE_V2);
		XMLUtils.addReturnToElement(sigCertV2El);
		Element certEl = doc.createElement(XADES_CERT);
		XMLUtils.addReturnToElement(certEl);
		Element certDigestEl = doc.createElement(XADES_CERT_DIGEST);
		XMLUtils.addReturnToElement(certDigestEl);
		Element digMethodEl = doc.createElement(DS_+"DigestMethod");
		Element digValueEl = doc.createElement(DS_+"DigestValue");
		Element issuerSerialV2El = doc.createElement(XADES_ISSUER_SERIAL_V2);

		Element unsigPropsEl = doc.createElement(XADES_UNSIGNED_PROPERTIES);
		XMLUtils.addReturnToElement(unsigPropsEl);
		Element unsigSigPropsEl = doc.createElement(XADES_UNSIGNED_SIGNATURE_PROPERTIES);
		XMLUtils.addReturnToElement(unsigSigPropsEl);
		Element sigTSEl = doc.createElement(XADES_SIGNATURE_TIME_STAMP);
		XMLUtils.addReturnToElement(sigTSEl);
		Element canMethodEl = doc.createElement(DS_+"CanonicalizationMethod");
		Element encapTSEl = doc.createElement(XADES_ENCAPSULATED_TIME_STAMP);


        // Millisecond precision with an ISO offset such as +06:00, in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		sigTimeEl.setTextContent(sdf.format(new Date()));
		
		IssuerSerial issuerSerial = buildIssuerSerial(cert);
		// Digests the DER certificate with the same hash as the references. The matching URI is
		// written to DigestMethod so the verifier can map it back through JCEMapper.
		byte[] certDig = MessageDigest.getInstance(hashAlg.getId(), provider).digest(cert.getEncoded());
		
		digMethodEl.setAttribute("Algorithm", digestMethod);
		digValueEl.setTextContent(Base64.encodeStr(certDig));
		// Base64 of the DER IssuerSerial. verifyXAdES decodes it and compares it with one rebuilt
		// from the KeyInfo certificate.
		issuerSerialV2El.setTextContent(Base64.encodeStr(issuerSerial.getEncoded()));

		certDigestEl.appendChild(digMethodEl);
		certDigestEl.appendChild(digValueEl);
		certEl.appendChild(certDigestEl);
		certEl.appendChild(issuerSerialV2El);
		sigCertV2El.appendChild(certEl);
		
		String sigpropsid = sigid+"-sigprops";
		sigPropsEl.setAttribute("Id",sigpropsid);
		// Marks Id as a DOM ID so the "#...-sigprops" reference resolves while signing. The mark
		// is lost on reparse, so verifyXAdES sets it again.
		sigPropsEl.setIdAttribute("Id", true);
		
		sigSigPropsEl.appendChild(sigTimeEl);
		sigSigPropsEl.appendChild(sigCertV2El);
		
		sigPropsEl.appendChild(sigSigPropsEl);

		qualPropsEl.setAttribute("Target", "#"+sigid);
		qualPropsEl.appendChild(sigPropsEl);
		
		ObjectContainer objCon = new ObjectContainer(doc);
		objCon.appendChild(qualPropsEl);
		
		// QualifyingProperties sits in a ds:Object inside the signature, so the enveloped
		// transform keeps it out of the first digest. The second reference is what covers
		// SignedProperties.
		xs.appendObject(objCon);
		
		Transforms trans2 = new Transforms(doc);
		trans2.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		
		// Added only after the Object is attached, so the "#" fragment resolves to an element
		// inside the document.
		xs.addDocument("#"+sigpropsid, trans2, digestMethod, null, XADES_SIGNED_PROPERTIES_URI);
		
		// Computes both reference digests and the SignatureValue. Anything added after this point
		// is not signed.
		xs.sign(privateKey);
		
		// Records the canonicalization used below, so the verifier canonicalizes SignatureValue
		// the same way.
		canMethodEl.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		
		Element sigValEl = getElementByTagName(xs.getElement(), DS_+"SignatureValue");
		Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		// The timestamp covers the canonical SignatureValue element, tags included, not the raw
		// signature bytes.
		byte[] sigVal = canonicalizer.canonicalizeSubtree(sigValEl);
		
		TSAProfile tsaProfile = new TSAProfile();
		// The TSA request always uses GOST34311 and the GOST policy, whatever algorithm signed the
		// document.
		tsaProfile.setHashAlgorithm(KalkanHashAlgorithm.HASH_GOST34311);
		tsaProfile.setTsaPolicy(TSAPolicy.TSA_GOST);
		TimeStampToken tsToken = TSPUtil.getTimeStampResponse(sigVal, tsaProfile, provider).getTimeStampToken();
		encapTSEl.setTextContent(Base64.encodeStr(tsToken.getEncoded()));
		
		sigTSEl.appendChild(canMethodEl);
		sigTSEl.appendChild(encapTSEl);
		unsigSigPropsEl.appendChild(sigTSEl);
		unsigPropsEl.appendChild(unsigSigPropsEl);
		// UnsignedProperties goes outside SignedProperties, and the Object as a whole is not
		// referenced, so adding it after signing leaves both digests unchanged.
		qualPropsEl.appendChild(unsigPropsEl);

		StringWriter os = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		// An identity transform serializes the whole DOM, signature included, into the string
		// returned.
		transformer.transform(new DOMSource(doc), new StreamResult(os));
		os.close();
		return os.toString();
	}

	/**
	 * Wraps the issuer DN as a single directory name and adds the serial number as a DER integer.
	 * Signing and verification both use this, so the two encodings match byte for byte when the
	 * certificate is the same.
	 */
	private IssuerSerial buildIssuerSerial(X509Certificate cert) throws CertificateEncodingException {
		X509Name issuerName = X509Util.getIssuerDN(cert);
		GeneralName generalName = new GeneralName(issuerName);
		GeneralNames generalNames = new GeneralNames(generalName);
		return new IssuerSerial(generalNames, new DERInteger(cert.getSerialNumber()));
	}

	public boolean verifyXAdES(String xml, Provider provider)
			throws ParserConfigurationException, SAXException, IOException, XMLSignatureException, XMLSecurityException,
			ProviderUtilException, DOMException, TSPException, CMSException, CertificateExpiredException,
			CertificateNotYetValidException, NoSuchProviderException, NoSuchAlgorithmException, CertStoreException, CertificateEncodingException {

		boolean ret = false;
		Document doc = XMLUtil.getDocument(xml);
		Node sigNode = doc.getDocumentElement().getLastChild(); // signature element, appended as last element child of the root
		// Skips trailing whitespace or other non-element nodes to reach the signature element.
		while (!(sigNode instanceof Element)) {
			sigNode = sigNode.getPreviousSibling();
		}
		Element sigEl = (Element) sigNode;
		XMLSignature xs = new XMLSignature(sigEl, "");
		
		Element sigValEl = getElementByTagName(sigEl,DS_+"SignatureValue");
		// Each lookup needs exactly one match in the subtree. A missing element or a duplicate
		// throws instead of picking one.
		Element qualPropsEl = getElementByTagName(xs.getElement(), XADES_QUALIFYING_PROPERTIES);
		Element sigPropsEl = getElementByTagName(qualPropsEl, XADES_SIGNED_PROPERTIES);
		Element sigCertV2El = getElementByTagName(sigPropsEl, XADES_SIGNING_CERTIFICATE_V2);
		Element digMethodEl = getElementByTagName(sigCertV2El, DS_+"DigestMethod");
		String digMethod = JCEMapper.translateURItoJCEID(digMethodEl.getAttribute("Algorithm"));
		Element digValEl = getElementByTagName(sigCertV2El,DS_+"DigestValue");
		Element issuerSerialV2El = getElementByTagName(sigCertV2El, XADES_ISSUER_SERIAL_V2);

        // Parsing does not keep the ID status set while signing. Without this, the "#...-sigprops"
        // reference would not resolve in checkSignatureValue.
        sigPropsEl.setIdAttribute("Id", true);
        // The certificate comes only from KeyInfo. The checks below bind it to the signed
        // SigningCertificateV2 data.
        signerCert = xs.getKeyInfo().getX509Certificate();
        

		// A false result is kept but does not stop the later checks. Digest or IssuerSerial
		// mismatches throw instead of returning false.
		ret = xs.checkSignatureValue(signerCert);

        byte[] signerCertHash = MessageDigest.getInstance(digMethod, provider).digest(signerCert.getEncoded());
        byte[] digVal = Base64.decode(digValEl.getTextContent());
        // If the digest of the KeyInfo certificate differs from the signed DigestValue, the
        // certificate was not the one declared at signing.
        if(!Arrays.equals(signerCertHash, digVal)){
            throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_ESSCERTIDV2_DIFF_CERTHASH);
        }
        
    	DERObject derObj = null;
        // Reads one DER object from the decoded bytes; try-with-resources closes the stream.
        try (ASN1InputStream asn1Is = new ASN1InputStream(Base64.decode(issuerSerialV2El.getTextContent()))){
        	derObj = asn1Is.readObject();
        }
        IssuerSerial issuerSerialV2 = IssuerSerial.getInstance(derObj);

        IssuerSerial signerCertISV2 = buildIssuerSerial(signerCert);
        // Compares the stored value with one rebuilt from the KeyInfo certificate, so issuer DN
        // and serial must both match.
        if(!signerCertISV2.equals(issuerSerialV2)){
            throw new ProviderUtilException(ProviderUtilExceptionCode.DIFF_ISSUER_SERIAL);
        }

		Element unsigPropsEl = getElementByTagName(qualPropsEl, XADES_UNSIGNED_PROPERTIES);
		Element sigTSEl = getElementByTagName(unsigPropsEl, XADES_SIGNATURE_TIME_STAMP);
		Element canMethodEl = getElementByTagName(sigTSEl, DS_+"CanonicalizationMethod");
		Element encapTSEl = getElementByTagName(sigTSEl, XADES_ENCAPSULATED_TIME_STAMP);
		
		// Assigned before validation, so getTimeStampToken returns this token even when
		// validateTimeStampToken throws.
		timeStampToken = new TimeStampToken( new CMSSignedData(Base64.decode(encapTSEl.getTextContent())));
		// The algorithm is read from the document, which mirrors the value written during signing.
		Canonicalizer canonicalizer = Canonicalizer.getInstance(canMethodEl.getAttribute("Algorithm"));
		byte[] canSigVal = canonicalizer.canonicalizeSubtree(sigValEl);
		TSPUtil.validateTimeStampToken(timeStampToken, canSigVal, provider);
		return ret;
	}
	
	
	private Element getElementByTagName(Element element, String tagName) throws ProviderUtilException{
		// getElementsByTagName matches the literal qualified name across all descendants, not only
		// direct children.
		NodeList nodeList = element.getElementsByTagName(tagName);
		if(nodeList.getLength() != 1) {
			throw new ProviderUtilException(ProviderUtilExceptionCode.XML_TAG_NOT_FOUND);
		}
		return (Element)nodeList.item(0);
	}

	/**
	 * Null until verifyXAdES has decoded a timestamp on this instance.
	 */
	public TimeStampToken getTimeStampToken() {
		return timeStampToken;
	}

	/**
	 * Null until verifyXAdES has read KeyInfo on this instance.
	 */
	public X509Certificate getSignerCert() {
		return signerCert;
	}
}
