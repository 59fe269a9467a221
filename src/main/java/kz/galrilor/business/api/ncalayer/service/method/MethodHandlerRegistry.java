/*
 * Holds the single map from method names to the handlers that serve calls. init builds the
 * handlers and registers them under signJsonWithJws, multiSignJsonWithJws and healthcheck, all
 * sharing the same settings service and activity monitor. The map stays empty until init runs, so
 * init must come before any lookup through getMethodHandlers. The two JWS handlers differ only in
 * their signer and in how strictly each item's content is validated.
 */
package kz.galrilor.business.api.ncalayer.service.method;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kz.galrilor.business.api.ncalayer.crypto.JwsSigner;
import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.mapper.JwsJsonMethodRequestMapper;
import kz.galrilor.business.api.ncalayer.service.SettingsService;
import kz.galrilor.business.api.ncalayer.service.method.validator.ContentValidator;
import kz.galrilor.business.api.ncalayer.ui.fx.ActivityMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodHandlerRegistry {
    /**
     * ConcurrentHashMap allows lookups from other threads while init writes; calling init again
     * replaces the handlers under the same keys.
     */
    private final Map<String, MethodHandler> methodHandlers = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the JVM creates the instance lazily, and only once, when SingletonHelper is
     * first loaded.
     */
    public static MethodHandlerRegistry getInstance() {
        return SingletonHelper.instance;
    }

    private MethodHandlerRegistry() {
    }

    private static class SingletonHelper {
        private static final MethodHandlerRegistry instance = new MethodHandlerRegistry();
    }

    public void init(SettingsService settingsService,
                     JwsSigner compactJwsSigner,
                     JwsSigner jwsJsonSigner,
                     ActivityMonitor activityMonitor) {
        JwsJsonMethodRequestMapper jwsJsonMethodRequestMapper = new JwsJsonMethodRequestMapper();
        initJwsJsonMethodHandler(settingsService, compactJwsSigner, jwsJsonSigner, activityMonitor, jwsJsonMethodRequestMapper);
        initHealthcheckMethodHandler(activityMonitor);
    }

    private void initJwsJsonMethodHandler(SettingsService settingsService, JwsSigner compactJwsSigner, JwsSigner jwsJsonSigner, ActivityMonitor activityMonitor, JwsJsonMethodRequestMapper jwsJsonMethodRequestMapper) {
        JwsMethodHandler compactJwsMethodHandler = createCompactJwsMethodHandler(settingsService, compactJwsSigner, activityMonitor, jwsJsonMethodRequestMapper);
        JwsMethodHandler jwsJsonMethodHandler = createJwsJsonMethodHandler(settingsService, jwsJsonSigner, activityMonitor, jwsJsonMethodRequestMapper);

        // The compact signer serves signJsonWithJws and the JWS JSON signer serves
        // multiSignJsonWithJws.
        methodHandlers.put("signJsonWithJws", compactJwsMethodHandler);
        methodHandlers.put("multiSignJsonWithJws", jwsJsonMethodHandler);
    }

    private JwsMethodHandler createJwsJsonMethodHandler(SettingsService settingsService, JwsSigner jwsJsonSigner, ActivityMonitor activityMonitor, JwsJsonMethodRequestMapper jwsJsonMethodRequestMapper) {
        // This validator does nothing, so multi-sign items are only checked for non-blank content
        // and a JSON content type, never parsed.
        JwsMethodSession jwsMethodSession = new JwsMethodSession(settingsService, activityMonitor, jwsJsonSigner, content -> {});
        return new JwsMethodHandler(jwsMethodSession, activityMonitor, jwsJsonMethodRequestMapper);
    }

    private JwsMethodHandler createCompactJwsMethodHandler(SettingsService settingsService, JwsSigner compactJwsSigner, ActivityMonitor activityMonitor, JwsJsonMethodRequestMapper jwsJsonMethodRequestMapper) {
        // Content must parse as a JSON object, so "[1,2]" or "abc" fails with
        // SIGNABLE_DATA_HAS_INCORRECT_CONTENT.
        ContentValidator validator = content -> {
            try {
                new JSONObject(content);
            } catch (JSONException e) {
                throw new WindowClientException(WindowClientExceptionCodes.SIGNABLE_DATA_HAS_INCORRECT_CONTENT);
            }
        };

        JwsMethodSession jwsMethodSession = new JwsMethodSession(settingsService, activityMonitor, compactJwsSigner, validator);
        return new JwsMethodHandler(jwsMethodSession, activityMonitor, jwsJsonMethodRequestMapper);
    }

    private void initHealthcheckMethodHandler(ActivityMonitor activityMonitor) {
        // The handler subscribes to the monitor in its constructor, so it gets status changes from
        // the moment it is created.
        HealthcheckMethodHandler healthcheckMethodHandler = new HealthcheckMethodHandler(activityMonitor);

        methodHandlers.put("healthcheck", healthcheckMethodHandler);
    }

    public Map<String, MethodHandler> getMethodHandlers() {
        // Returns the field itself, so changes a caller makes to the map affect which handler
        // serves a call.
        return methodHandlers;
    }
}
