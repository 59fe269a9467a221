package kz.gov.quaberex.reference;

public class KNCAOids {

    /**
     * Root arc; every user and policy OID below is built by appending to it.
     */
    public static final String KNCA_OID = "1.2.398.3.3";
    /**
     * User-role arc 1.2.398.3.3.4; administrator roles sit under .2, persons and companies under
     * .1.
     */
    public static final String KNCA_USERS = KNCA_OID + ".4";

    ////////////////////////////////////////////////////////////
    //АДМИНИСТРАТОРЫ И ОПЕРАТОРЫ
    ///////////////////////////////////////////////////////////

    // расширение администратора
    public static final String KNCA_ADMINISTRATOR = KNCA_USERS + ".2.1";

    // расширение менеджера
    public static final String KNCA_MANAGER = KNCA_USERS + ".2.2";

    // расширение оператора
    public static final String KNCA_OPERATOR = KNCA_USERS + ".2.3";

    ///////////////////////////////////////////////////////////
    //ФИЗИЧЕСКИЕ ЛИЦА И ПРЕДПРИЯТИЯ/ОРГАНИЗАЦИИ
    ///////////////////////////////////////////////////////////
    public static final String KNCA_PERSON = KNCA_USERS + ".1.1";


    /**
     * Company OID 1.2.398.3.3.4.1.2 is also the prefix of every company role below, so a prefix
     * match on it also matches head, signer, HR and employee.
     */
    public static final String KNCA_COMPANY = KNCA_USERS + ".1.2";


    //расширение руководителя
    public static final String KNCA_COMPANY_HEAD = KNCA_USERS + ".1.2.1";


    //расширение уполномоченного лица на подписание от имени организации
    public static final String KNCA_COMPANY_AUTHORIZED_TO_SIGN = KNCA_USERS + ".1.2.2";


    //расширение уполномоченного лица на подписание финдокументов
    public static final String KNCA_COMPANY_AUTHORIZED_TO_SIGN_FIN_DOCS = KNCA_USERS + ".1.2.3";


    //расширение сотрудника отдела кадров или руководителя службы административного делопрозводства
    public static final String KNCA_COMPANY_HR = KNCA_USERS + ".1.2.4";


    //расширение работника организации (код: 1.2.398.3.3.4.1.2.5)
    public static final String KNCA_COMPANY_EMPLOYEE = KNCA_USERS + ".1.2.5";

    ///////////////////////////////////////////////////////////
    //ПОЛИТИКИ
    ///////////////////////////////////////////////////////////
    public static final String KNCA_POLICY = KNCA_OID + ".2";

    // Полтика предприятия на цифровую подпись и проверку целостности информации (1.2.398.3.3.2.1)
    public static final String KNCA_POLICY_COMPANY_SIGN = KNCA_POLICY + ".1";

    // Политика предприятия на аутентификацию (1.2.398.3.3.2.2)
    public static final String KNCA_POLICY_COMPANY_AUTH = KNCA_POLICY + ".2";

    // Политика физического лица на цифровую подпись и проверку целостности информации (1.2.398.3.3.2.3)
    public static final String KNCA_POLICY_INDIVIDUAL_SIGN = KNCA_POLICY + ".3";

    // Политика физического лица на аутентификацию (1.2.398.3.3.2.4)
    public static final String KNCA_POLICY_INDIVIDUAL_AUTH = KNCA_POLICY + ".4";

    //Политика на SSL сертификат (1.2.398.3.3.2.5)
    public static final String KNCA_POLICY_SSL = KNCA_POLICY + ".5";

    // Политика на аутентификацию Казначейства (1.2.398.5.19.1.2.2.1.3)
    public static final String KNCA_POLICY_KAZNACHEYSTVO_AUTH = "1.2.398.5.19.1.2.2.1.3";

    // Полтика Казначейства на цифровую подпись (1.2.398.5.19.1.2.2.1.2)
    public static final String KNCA_POLICY_KAZNACHEYSTVO_SIGN = "1.2.398.5.19.1.2.2.1.2";
}
