package kz.gov.quaberex.provider.utils.verifier;

/**
 * These are the checks a VerifierFlags list can request.
 */
public enum VerifierType {

	//Проверит срок действия для сертификата и убедиться
	//что текущая дата находить в этом промежутке
	@Deprecated
	X509CERTIFICATE_TIME_VALIDITY,
	//Проверить срок действия сертификата удостоверяющего центра
	@Deprecated
	X509CERTIFICATE_CACERT_TIME_VALIDITY,
	
	//Назначение ключа подписи
	X509CERTIFICATE_TYPE_SIGNATURE,

	//Назначение ключа аутентификации
	X509CERTIFICATE_TYPE_AUTHENTICATION,
	
	/**
	 * Of the extended key usage checks, only ADMINISTRATOR belongs to a VerifierFlags preset
	 * (SETUP_ADMIN).
	 */
	X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_ADMINISTRATOR,
	X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_MANAGER,
	X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_OPERATOR,
	X509CERTIFICATE_CONTAINS_EXT_KEY_USAGE_KNCA_COMPANY_HEAD,
	
	X509CERTIFICATE_KNCA_USER,
	
	//Проверка цепочки сертификатов по указанному алгоритму
	//сертификат текущего пользователя -> сертификат удостоверяющего центра -> корневой сертификат 
	@Deprecated
	X509CERTIFICATE_CHAIN,
	
	//Получение статуса сертификата по OCSP
	@Deprecated
	X509CERTIFICATE_OCSP_STATUS,
	//Получение статуса сертификата из базы данных
	X509CERTIFICATE_DB_STATUS,
	X509CERTIFICATE_VALIDITY,
	/**
	 * This check is in the AUTH and SIGNATURE presets. SETUP_ADMIN has no validity check.
	 */
	X509CERTIFICATE_VALIDITY_WITH_STATUS,
	X509CERTIFICATE_VALIDITY_ALLOW_EXPIRED
}
