/*
 * Maps a request's method name to its MethodHandler through a map taken once from the module
 * context's registry; an unknown name raises a WindowClientException.
 */
package kz.galrilor.business.api.ncalayer.service;

import java.util.Map;

import kz.galrilor.business.api.ncalayer.JbApiNcaModuleContext;
import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.service.method.MethodHandler;

public class MethodHandlerSelector
{
    /**
     * Read when the selector is built, so the module context and its registry must be set up
     * before one is created.
     */
    private final Map<String, MethodHandler> methodHandlers = JbApiNcaModuleContext.getInstance()
            .getMethodHandlerRegistry()
            .getMethodHandlers();

    public MethodHandler select(String method)
    {
        var methodHandler = methodHandlers.get(method);
        if (methodHandler == null)
        {
            throw new WindowClientException(WindowClientExceptionCodes.METHOD_METHOD_NOT_FOUND);
        }
        return methodHandler;
    }
}
