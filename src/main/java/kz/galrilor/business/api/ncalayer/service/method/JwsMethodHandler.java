/*
 * Runs one JWS signing request end to end and blocks the caller until the signing window finishes.
 * invoke refuses to start if the FX platform flag is already set, maps the JSON arguments, hands
 * them to the session and waits on the returned future. Its finally block then clears the activity
 * monitor's alive and window flags and the platform flag. That reset happens whether the future
 * succeeds or fails, so a failed signing does not leave the started flag set.
 */
package kz.galrilor.business.api.ncalayer.service.method;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.mapper.JwsJsonMethodRequestMapper;
import kz.galrilor.business.api.ncalayer.model.JwsJsonMethodRequest;
import kz.galrilor.business.api.ncalayer.service.FxManager;
import kz.galrilor.business.api.ncalayer.ui.fx.ActivityMonitor;

import org.json.JSONObject;

/**
 * Обработчик JWS методов
 */
public class JwsMethodHandler implements MethodHandler {
    private final JwsMethodSession jwsMethodSession;
    private final JwsJsonMethodRequestMapper jwsJsonMethodRequestMapper;
    private final ActivityMonitor activityMonitor;

    public JwsMethodHandler(JwsMethodSession jwsMethodSession, ActivityMonitor activityMonitor, JwsJsonMethodRequestMapper jwsJsonMethodRequestMapper) {
        this.activityMonitor = activityMonitor;
        this.jwsMethodSession = jwsMethodSession;
        this.jwsJsonMethodRequestMapper = jwsJsonMethodRequestMapper;
    }

    @Override
    public Object invoke(JSONObject args) {
        // Called before the try block, so a rejected call skips the finally reset and does not
        // clear the state of the session that is still running.
        ensurePlatformNotAlreadyRunning();
        JwsJsonMethodRequest jwsJsonMethodRequest = jwsJsonMethodRequestMapper.map(args);
        CompletableFuture<Object> completableFuture = jwsMethodSession.run(jwsJsonMethodRequest);

        try {
            return getResultFromFuture(completableFuture);
        } finally {
            finalizeSessionState();
        }
    }

    private void ensurePlatformNotAlreadyRunning() {
        if (FxManager.isFxPlatformStarted()) {
            throw new WindowClientException(WindowClientExceptionCodes.WINDOW_CLIENT_ALREADY_RUNNING);
        }
    }

    private Object getResultFromFuture(CompletableFuture<Object> future) {
        try {
            // get blocks until the window completes the future, with either a result or an
            // exception.
            return future.get();
        } catch (ExecutionException e) {
            throw unwrapExecutionCause(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException clears, so code further up the
            // stack can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("ERROR_MSG_INTERRUPTED", e);
        }
    }

    /**
     * Returns rather than throws, so the caller writes the throw itself. WindowClientException and
     * other unchecked causes pass through unchanged, checked causes are wrapped, and a missing
     * cause wraps the ExecutionException itself.
     */
    private RuntimeException unwrapExecutionCause(ExecutionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof WindowClientException) {
            return (WindowClientException) cause;
        } else if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        } else if (cause != null) {
            return new RuntimeException(cause);
        } else {
            return new RuntimeException(e);
        }
    }

    private void finalizeSessionState() {
        activityMonitor.setAlive(false);
        activityMonitor.setWindowIsOpened(false);
        FxManager.setFxPlatformStarted(false);
    }
}
