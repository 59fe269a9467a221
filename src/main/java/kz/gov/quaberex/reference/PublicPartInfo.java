package kz.gov.quaberex.reference;

/**
 * Типы данных открытой части данных сертификата
 */
public enum PublicPartInfo {

    /**
     * ИИН или БИН
     */
    IIN, 
    /**
     * Фамилия
     */    
    LASTNAME, 
    /**
     * Имя
     */
    FIRSTNAME, 
    /**
     * Отчество
     */
    MIDDLENAME, 
    /**
     * Полное имя
     */    
    FULLNAME, 
    /**
     * Фото
     */
    PHOTO;    
}
