/*
 * Turns one JSON request string into one JSON reply string. process parses the request, takes the
 * reply locale from args.settings.locale, asks MethodHandlerSelector for the handler named by the
 * method field and invokes it with the args. It then turns the handler's result into the reply
 * body with the mapper matching the result's runtime type. The constructor is private, so start is
 * the only way to get an instance; the module context and the JavaFX toolkit are therefore set up
 * before any process call. Every failure becomes a status-false reply whose message LocaleManager
 * looks up in the request's locale.
 */
package kz.galrilor.business.api.ncalayer;

import java.util.Arrays;
import java.util.Locale;

import kz.galrilor.business.api.ncalayer.common.BundleLog;
import kz.galrilor.business.api.ncalayer.crypto.CompactJwsSigner;
import kz.galrilor.business.api.ncalayer.crypto.JwsJsonSigner;
import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.mapper.CompactJwsMethodResponseMapper;
import kz.galrilor.business.api.ncalayer.mapper.HealthcheckMethodResponseMapper;
import kz.galrilor.business.api.ncalayer.mapper.JwsJsonMethodResponseMapper;
import kz.galrilor.business.api.ncalayer.model.CompactJwsMethodResponse;
import kz.galrilor.business.api.ncalayer.model.HealthcheckMethodResponse;
import kz.galrilor.business.api.ncalayer.model.JwsJsonMethodResponse;
import kz.galrilor.business.api.ncalayer.model.Locales;
import kz.galrilor.business.api.ncalayer.model.NCALayerClientRequest;
import kz.galrilor.business.api.ncalayer.service.FxManager;
import kz.galrilor.business.api.ncalayer.service.MethodHandlerSelector;
import kz.galrilor.business.api.ncalayer.service.ModuleServicePorcessJsonParser;
import kz.galrilor.business.api.ncalayer.service.SettingsService;
import kz.galrilor.business.api.ncalayer.ui.fx.ActivityMonitor;
import kz.galrilor.business.api.ncalayer.ui.fx.locale.LocaleManager;

import org.json.JSONObject;

/**
 * The module's start and the entry its host calls with one JSON request, answered with one JSON
 * reply: {"status":true,"body":{...}} or {"status":false,"code":"...","message":"..."}.
 */
public final class JbApiNcaModule {
    /**
     * Passed with MODULE_NAME to SettingsService; the tests read saved settings back under
     * settings.module.<MODULE_NAME>.
     */
    public static final String APPLICATION_NAME = "galrilor-ncalayer";
    public static final String MODULE_NAME = "jb-api-nca";

    /**
     * Written only inside the synchronized start, so concurrent first calls create one module.
     */
    private static JbApiNcaModule instance;

    /**
     * Parser and selector are shared by every process call on this instance, and the host makes
     * those calls from several threads at once.
     */
    private final ModuleServicePorcessJsonParser parser = new ModuleServicePorcessJsonParser();
    private final MethodHandlerSelector methodHandlerSelector = new MethodHandlerSelector();

    private JbApiNcaModule() {
    }

    /**
     * Creates the module context and starts the JavaFX toolkit on the first call; later calls return
     * the module already started. Needs a display.
     */
    public static synchronized JbApiNcaModule start() throws InterruptedException {
        // A second call skips init entirely, so the context and its signers are not rebuilt while
        // a signing window may be using them.
        if (instance == null) {
            JbApiNcaModuleContext.init(new SettingsService(APPLICATION_NAME, MODULE_NAME),
                    new CompactJwsSigner(), new JwsJsonSigner(), new ActivityMonitor());
            // Launched here, before any request, so concurrent first requests cannot race the
            // launch; the flag then marks only an open signing session.
            FxManager.ensureFxPlatformRunning();
            FxManager.setFxPlatformStarted(false);
            // Assigned only after init and the toolkit launch succeed; if either throws, instance
            // stays null and the next start tries again.
            instance = new JbApiNcaModule();
        }
        return instance;
    }

    /**
     * Blocks while a signing window is open; error texts are in the request's locale, ru when it
     * names none of kk, ru, en.
     */
    public String process(String json) {
        // Starts as ru so that a request failing to parse, before any args are read, still gets a
        // Russian message.
        Locales locale = Locales.ru;
        try {
            NCALayerClientRequest request = parser.parseClientRequest(json);
            // A request without args is handled as if it had an empty object, so requestLocale and
            // the handler never receive null; {"method":"healthcheck"} is invoked with {}.
            JSONObject args = request.getArgs() != null ? request.getArgs() : new JSONObject();
            // Set before the handler runs, so errors the handler raises are worded in the
            // requested language.
            locale = requestLocale(args);
            Object result = methodHandlerSelector.select(request.getMethod()).invoke(args);
            return new JSONObject().put("status", true).put("body", toJson(result)).toString();
        } catch (WindowClientException e) {
            // Expected failures carry their own code and are answered without logging.
            return error(e.getExceptionCode(), locale);
        } catch (RuntimeException e) {
            // Anything else, including the IllegalStateException from toJson for an unmapped
            // result, is logged with its stack trace and reported as the generic unexpected error.
            BundleLog.LOG.error("Request failed: " + e.getMessage(), e);
            return error(WindowClientExceptionCodes.WINDOW_CLIENT_UNEXPECTED_ERROR, locale);
        }
    }

    private static Locales requestLocale(JSONObject args) {
        JSONObject settings = args.optJSONObject("settings");
        // A missing settings object or locale yields "", which matches no constant; the value is
        // lowercased first, so "EN" selects en while "de" falls back to ru.
        String name = settings == null ? "" : settings.optString("locale").toLowerCase();
        return Arrays.stream(Locales.values()).filter(l -> l.name().equals(name)).findFirst().orElse(Locales.ru);
    }

    private static JSONObject toJson(Object result) {
        // A new mapper is created per reply. A null result matches none of the three types and
        // ends in the IllegalStateException below.
        if (result instanceof HealthcheckMethodResponse response) {
            return new HealthcheckMethodResponseMapper().map(response);
        } else if (result instanceof CompactJwsMethodResponse response) {
            return new CompactJwsMethodResponseMapper().map(response);
        } else if (result instanceof JwsJsonMethodResponse response) {
            return new JwsJsonMethodResponseMapper().map(response);
        }
        throw new IllegalStateException("No response mapper for " + result);
    }

    private static String error(WindowClientExceptionCodes code, Locales locale) {
        // The i18n code is both the resource key for the message and the reply's code, e.g.
        // "ncalayer.module.window.closed".
        String message = new LocaleManager(new Locale(locale.name())).getString(code.getI18nCode());
        return new JSONObject().put("status", false).put("code", code.getI18nCode()).put("message", message).toString();
    }
}
