/*
 * Builds a bracketed, human-readable message about certificate checks, one step at a time.
 * getCheckAuthCertMessageBegin opens the message with the serial number and DN. appendMessagePart
 * adds each check result ending in a semicolon. appendMessageEnd drops the trailing semicolon and
 * closes the bracket. The static strings are ready-made parts to pass to appendMessagePart.
 */
package kz.gov.quaberex.provider.utils.verifier;

public class VerifierMessageFactory {
	
	public static String getCheckAuthCertMessageBegin( String serialNumber, String dn ) {
		StringBuilder sb = new StringBuilder();
		
		// The opening "[" is left unclosed here; appendMessageEnd supplies the matching "]".
		sb.append("[Проверка сертификата (серийный номер = ").append(serialNumber).append(", ").append(dn).append(") для аутентификации");
		
		return sb.toString();
	}
	
	/**
	 * Strips at most one trailing semicolon before closing. "[x: A; B;" becomes "[x: A; B]", and a
	 * message with no parts just gains "]". A null argument throws NullPointerException.
	 */
	public static String appendMessageEnd( String messageBegin ) {
		
		StringBuilder sb = new StringBuilder();
		
		if( messageBegin.endsWith(";") ) {
			sb.append( messageBegin.substring(0, messageBegin.length()-1) );
		} else {
			sb.append( messageBegin ); 
		}
		
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * The semicolon marks whether a part was already added: the first part is joined with ": " and
	 * later ones with " ". Starting from "[x", adding A then B gives "[x: A;" and then "[x: A;
	 * B;".
	 */
	public static String appendMessagePart( String messageBegin, String messagePart ) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(messageBegin);
		
		if( messageBegin.endsWith(";") ) {
			sb.append(" ").append(messagePart).append(";");
		} else {
			sb.append(": ").append(messagePart).append(";");
		}
		
		return sb.toString();
		
	}

	/**
	 * These strings are public static but not final, so any code can reassign them, and the change
	 * affects every later message.
	 */
	public static String CERT_TIME_VALIDITY_SUCCESS = "проверка срока действия - успешно";
	public static String CERT_TIME_VALIDITY_EXPIRED_FAIL = "проверка срока действия - неуспешно (просрочен)";
	public static String CERT_TIME_VALIDITY_NOT_YET_VALID_FAIL = "проверка срока действия - неуспешно (не наступио время действия)";

	public static String CA_CERT_TIME_VALIDITY_SUCCESS = "проверка срока действия корневого сертификата - успешно";
	public static String CA_CERT_TIME_VALIDITY_EXPIRED_FAIL = "ппроверка срока действия корневого сертификата - неуспешно (просрочен)";
	public static String CA_CERT_TIME_VALIDITY_NOT_YET_VALID_FAIL = "проверка срока действия корневого сертификата - неуспешно (не наступио время действия)";
	public static String CA_CERT_NOT_FOUND_FAIL = "корневой сертификат не найден - неуспешно";

	public static String CERT_CONTAINS_EXT_KEY_USAGE_KNCA_PERSON_SUCCESS = "проверка физичесого лица (1.2.398.3.3.4.1.1) - успешно";
	public static String CERT_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_SUCCESS = "проверка юридического лица (1.2.398.3.3.4.1.2) - успешно";
	public static String CERT_CONTAINS_EXT_KEY_USAGE_KNCA_PERSON_COMPANY_HAS_BOTH_FAIL = "проверка физичесого/юридического лица (1.2.398.3.3.4.1.1/1.2.398.3.3.4.1.2) - неуспешно (излишек)";
	public static String CERT_CONTAINS_EXT_KEY_USAGE_KNCA_PERSON_COMPANY_HAS_NONE_FAIL = "проверка физичесого/юридического лица (1.2.398.3.3.4.1.1/1.2.398.3.3.4.1.2) - неуспешно (пусто)";

	public static String CERT_CONTAINS_RDN_SERIALNUMBER_FAIL = "не содержит ИИН - неуспешно";
	public static String CERT_CONTAINS_RDN_SERIALNUMBER_SUCCESS = "содержит ИИН - успешно";
	public static String CERT_CONTAINS_RDN_OU_FAIL = "не содержит БИН - неуспешно";
	public static String CERT_CONTAINS_RDN_OU_SUCCESS = "содержит БИН - успешно";

	public static String CERT_CHAIN_SUCCESS = "проверка цепочки - успешно";
	public static String CERT_CHAIN_FAIL = "проверка цепочки - неуспешно";

}
