/*
 * Lists the accepted locale codes in lowercase, matching the request mapper, which lowercases its
 * input before valueOf.
 */
package kz.galrilor.business.api.ncalayer.model;

public enum Locales {
    kk, ru, en;
}
