/*
 * Contract for turning a signing context into a SigningResult, failing with SigningException; the
 * shown implementation returns GOST-signed JWS JSON, wrapped in JWE when an RSA key is given.
 */
package kz.galrilor.business.api.ncalayer.crypto;

import kz.galrilor.business.api.ncalayer.exception.SigningException;
import kz.galrilor.business.api.ncalayer.model.JwsSignerContext;
import kz.galrilor.business.api.ncalayer.model.SigningResult;

public interface JwsSigner {
    SigningResult sign(JwsSignerContext jwsSignerContext) throws SigningException;
}
