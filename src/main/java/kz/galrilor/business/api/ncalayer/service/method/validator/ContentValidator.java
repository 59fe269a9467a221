/*
 * Defines a single-method check on a content string that signals rejection by throwing
 * WindowClientException.
 */
package kz.galrilor.business.api.ncalayer.service.method.validator;

import kz.galrilor.business.api.ncalayer.exception.WindowClientException;

@FunctionalInterface
public interface ContentValidator {
    void validate(String content) throws WindowClientException;
}
