/*
 * Collects what was learned while checking one X.509 certificate: the per-check VerifierResult
 * entries, identifying fields of the certificate, and a running valid flag. addVerifierResult
 * folds each result into that flag. setMapRdnOidValue derives email, BIN, IIN and common name from
 * an RDN map. toString and toString(int) render the populated fields with an adjustable indent.
 */
package kz.gov.quaberex.provider.utils.verifier;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.reference.KNCACertificateType;

/**
 * Класс представляет результат проверки x509 сертификата
 * <br />
 * <br />
 * bin:            БИН (пользователя сертификата) <br />
 * iin:            ИИН (пользователя сертификата) <br />
 * email:          Электронная почта (пользователя сертификата) <br />
 * commonName:     Общее имя (пользователя сертификата) <br />
 * issuerCommonName: Общее имя (УЦ, выдавшей сертификат) <br />
 * <br />
 * subjectKeyIdentifier:    идентификатор ключа пользователя X509v3 Subject Key Identifier <br />
 * authorityKeyIdentifier:  идентификатор ключа УЦ, выдавшей сертификат X509v3 Authority Key Identifier <br />
 * tab: символ табуляции (\t), используется для метода toString(tab)	
 */
public class VerifyX509CertifcateResult {

	/**
	 * Starts true and can only become false, through addVerifierResult; there is no setter for it.
	 */
	private boolean valid = true;

	/**
	 * Список результатов - VerifierResult
	 * @see VerifierResult
	 */
	private List<VerifierResult> listVerifierResult;
	private String currentVerificationType;
	private X509Certificate x509Certificate;
	private String serialNumber;
	/**
	 * Keys are RDN attribute OID strings, each mapped to all values of that attribute; setting it
	 * also fills the derived fields below.
	 */
	private Map<String, String[]> mapRdnOidValue;
	private String subjectDN;
	private String issuerDN;
	private Set<KNCACertificateType> setKNCACertificateType;
	private List<String> listExtKeyUsageOid;
	private String subjectKeyIdentifier;
	private String authorityKeyIdentifier;
	
	private boolean personCert;

	/*
	 * Информационные поля находающие в x509Certificate SubjectDN, KNCACertificateType
	 */

	private String iin;
	/**
	 * The iin, bin, email and commonName fields have no setters; only setMapRdnOidValue writes
	 * them.
	 */
	private String bin;
	private String email;
	private String commonName;
	private String issuerCommonName;
	
	/**
	 * Символ табуляции (\t), используется для метода toString(tab)	
	 */
	private String tab = "\t";
	
	public List<VerifierResult> getListVerifierResult() {
		return listVerifierResult;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * The list is created on the first call, so getListVerifierResult returns null until a result
	 * is added.
	 */
	public void addVerifierResult( VerifierResult verifierResult ) {

		if( this.listVerifierResult == null ) {
			this.listVerifierResult = new ArrayList<VerifierResult>();
		}

		this.listVerifierResult.add( verifierResult );

		// NOT_VERIFIED results are recorded but leave valid unchanged; any other non-SUCCESS code
		// makes it false for good. The codes SUCCESS, NOT_VERIFIED, then a failure give true,
		// true, false, and a later SUCCESS keeps it false.
		if( !verifierResult.getCode().equals( VerifierResultCode.NOT_VERIFIED ) ) {
			this.valid = this.valid && verifierResult.getCode().equals( VerifierResultCode.SUCCESS );
		}

	}

	public String getAuthorityKeyIdentifier() {
		return authorityKeyIdentifier;
	}

	public void setAuthorityKeyIdentifier( String authorityKeyIdentifier) {
		this.authorityKeyIdentifier = authorityKeyIdentifier;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public List<String> getListExtKeyUsageOid() {
		return listExtKeyUsageOid;
	}

	public void setListExtKeyUsageOid(List<String> listExtKeyUsageOid) {
		this.listExtKeyUsageOid = listExtKeyUsageOid;
	}

	public Map<String, String[]> getMapRdnOidValue() {
		return mapRdnOidValue;
	}

	/**
	 * Derived fields are overwritten only when their attribute is present, so a second call with a
	 * map lacking an attribute keeps the earlier value; a null map changes none of them.
	 */
	public void setMapRdnOidValue(Map<String, String[]> mapRdnOidValue) {
		this.mapRdnOidValue = mapRdnOidValue;

		if( this.getMapRdnOidValue() != null ) {

			String[] valuesArray;

			valuesArray = this.getMapRdnOidValue().get( X509Name.E.getId() );
			if( valuesArray != null && valuesArray.length > 0 ) {
				this.email = valuesArray[0];
			}

			valuesArray = this.getMapRdnOidValue().get( X509Name.OU.getId() );
			if( valuesArray != null ) {
				for(String value : valuesArray) {
					// Takes the last 12 characters of any 15-character OU value containing "BIN"
					// or "bin"; when several values match, the last one wins. For example,
					// "BIN123456789012" gives "123456789012".
					if( (value.contains("BIN") || value.contains("bin")) && value.length() == 15  ) {
						this.bin = value.substring(3);
					}
				}
			}

			valuesArray = this.getMapRdnOidValue().get( X509Name.SERIALNUMBER.getId() );
			if( valuesArray != null && valuesArray.length > 0 ) {
				// Drops the first three characters of the first SERIALNUMBER value unchecked, so
				// "IIN123456789012" gives "123456789012", and a value shorter than three
				// characters throws StringIndexOutOfBoundsException.
				this.iin = valuesArray[0].substring(3);
			}

			valuesArray = this.getMapRdnOidValue().get( X509Name.CN.getId() );
			if( valuesArray != null && valuesArray.length > 0 ) {
				this.commonName = valuesArray[0];
			}

		}

	}

	public String getCurrentVerificationType() {
		return currentVerificationType;
	}

	public void setCurrentVerificationType(String currentVerificationType) {
		this.currentVerificationType = currentVerificationType;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	public Set<KNCACertificateType> getSetKNCACertificateType() {
		return setKNCACertificateType;
	}

	public void setSetKNCACertificateType(Set<KNCACertificateType> setKNCACertificateType) {
		this.setKNCACertificateType = setKNCACertificateType;
	}

	public boolean isPersonCert() {
		return personCert;
	}

	public void setPersonCert(boolean personCert) {
		this.personCert = personCert;
	}

	public String getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}

	public void setSubjectKeyIdentifier(String subjectKeyIdentifier) {
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}

	public String getBin() {
		return bin;
	}

	public String getIin() {
		return iin;
	}
	
	public String getEmail() {
		return email;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getIssuerCommonName() {
		return issuerCommonName;
	}
	
	public void setIssuerCommonName( String issuerCommonName ) {
		this.issuerCommonName = issuerCommonName;
	}

	@Override
	public String toString() {
		
		// Skips null or empty strings and empty collections, but always prints personCert and
		// valid.
		StringBuilder sb = new StringBuilder();

		String NEW_LINE = System.getProperty("line.separator");
		
		// The header and closing brace use the indent minus one tab, so with the default "\t" they
		// start at column 0 while field lines get one tab.
		sb.append(tab.replaceFirst("\t", "")).append( this.getClass().getName() ).append( " Object {" ).append(NEW_LINE);

		if(serialNumber != null && !serialNumber.isEmpty()) {
			sb.append(tab).append("serialNumber: ").append(serialNumber).append(NEW_LINE);
		}
		if(subjectKeyIdentifier != null && !subjectKeyIdentifier.isEmpty()) {
			sb.append(tab).append("subjectKeyIdentifier: ").append(subjectKeyIdentifier).append(NEW_LINE);
		}
		if(authorityKeyIdentifier != null && !authorityKeyIdentifier.isEmpty()) {
			sb.append(tab).append("authorityKeyIdentifier: ").append(authorityKeyIdentifier).append(NEW_LINE);
		}
		if(subjectDN != null && !subjectDN.isEmpty()) {
			sb.append(tab).append("subjectDN: ").append(subjectDN).append(NEW_LINE);
		}
		if(setKNCACertificateType != null && !setKNCACertificateType.isEmpty()) {
			sb.append(tab).append("setKNCACertificateType: ").append( setKNCACertificateType.toString() ).append(NEW_LINE);
		}
		if(listExtKeyUsageOid != null && !listExtKeyUsageOid.isEmpty()) {
			sb.append(tab).append("listExtKeyUsageOid: ").append( listExtKeyUsageOid.toString() ).append(NEW_LINE);
		}
		
		sb.append(tab).append("personCert: ").append(personCert).append(NEW_LINE);
		
		if(currentVerificationType != null && !currentVerificationType.isEmpty()) {
			sb.append(tab).append("currentVerificationType: ").append(currentVerificationType).append(NEW_LINE);
		}
		if(listVerifierResult != null && !listVerifierResult.isEmpty()) {
			sb.append(tab).append("listVerifierResult: ").append( listVerifierResult.toString() ).append(NEW_LINE);
		}
		
		sb.append(tab).append("valid x509certificate: ").append(valid).append(NEW_LINE);
		
		sb.append(tab.replaceFirst("\t", "")).append("}");
		
        return sb.toString();
	}
	
	/**
	 * Adds the given number of extra tabs to the indent for a single render. With tabs = 2 the
	 * indent becomes three tabs: field lines get three and the braces two. Zero or a negative
	 * number renders with the default indent.
	 */
	public String toString( int tabs ) {
		 
		if( tabs > 0 ) {
			for(int i = 0; i < tabs; i++)
				tab += "\t";
		}
		
		String s = toString();
		
		// Restoring the default keeps a later plain toString from inheriting this call's indent.
		tab = "\t";
		
		return s;
	}

}
