package kz.galrilor.business.api.ncalayer.model;

/**
 * Element type of SignableContentResponse's list; it carries no fields.
 */
public class SignatureItem {
}
