/*
 * Sets up and opens the signing window for a JWS request and returns a future that the window
 * completes. run makes sure the JavaFX platform is running, applies the scale factor and locale
 * from the request settings, and validates every signable item. Only then does it schedule window
 * creation on the FX thread. There it builds a fresh event queue, signing service and controller
 * factory for this request and hands the same future to the window, so the result reaches whoever
 * waits on run's return value. Failures before or during window start complete the future
 * exceptionally rather than being thrown.
 */
package kz.galrilor.business.api.ncalayer.service.method;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.stage.Stage;

import kz.galrilor.business.api.ncalayer.concurrent.event.Event;
import kz.galrilor.business.api.ncalayer.crypto.JwsSigner;
import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.model.JwsJsonMethodRequest;
import kz.galrilor.business.api.ncalayer.model.Locales;
import kz.galrilor.business.api.ncalayer.model.RequestSettings;
import kz.galrilor.business.api.ncalayer.model.Screen;
import kz.galrilor.business.api.ncalayer.model.SignableItem;
import kz.galrilor.business.api.ncalayer.service.FxManager;
import kz.galrilor.business.api.ncalayer.service.JwsSigningService;
import kz.galrilor.business.api.ncalayer.service.SettingsService;
import kz.galrilor.business.api.ncalayer.service.SigningService;
import kz.galrilor.business.api.ncalayer.service.method.validator.ContentValidator;
import kz.galrilor.business.api.ncalayer.ui.fx.ActivityMonitor;
import kz.galrilor.business.api.ncalayer.ui.fx.SignerWindow;
import kz.galrilor.business.api.ncalayer.ui.fx.factory.ControllerFactoryCallback;
import kz.galrilor.business.api.ncalayer.ui.fx.locale.LocaleManager;
import kz.galrilor.business.api.ncalayer.vendor.commonslang3.StringUtils;

public class JwsMethodSession {
    private final SettingsService settingsService;
    private final ActivityMonitor activityMonitor;
    private final JwsSigner signer;
    private final ContentValidator contentValidator;
    /**
     * One locale manager per session instance, shared by all its requests; updateSettings sets its
     * locale before the window reads the bundle from it.
     */
    private final LocaleManager localeManager = new LocaleManager();

    public CompletableFuture<Object> run(JwsJsonMethodRequest jwsJsonMethodRequest) {
        CompletableFuture<Object> resultFuture = new CompletableFuture<>();

        // Errors in this block do not escape run; they end up in the returned future, where the
        // handler sees them through get.
        try {
            FxManager.ensureFxPlatformRunning();
            updateSettings(jwsJsonMethodRequest.getSettings());

            // A failed check has already completed the future, so it is returned without opening a
            // window.
            if (!isRequestValid(jwsJsonMethodRequest, resultFuture))
                return resultFuture;

            // The window must be built on the JavaFX application thread; run returns at once and
            // the caller waits on the future.
            Platform.runLater(() -> {
                try {
                    BlockingQueue<Event> signingQueue = new LinkedBlockingQueue<>();
                    SigningService signingService = new JwsSigningService(signer, signingQueue);
                    ControllerFactoryCallback controllerFactoryCallback =
                            new ControllerFactoryCallback(settingsService, signingService, localeManager, jwsJsonMethodRequest);

                    signingService.activate();

                    SignerWindow signerWindow = new SignerWindow();
                    signerWindow.setResourceBundle(localeManager.getBundle());
                    signerWindow.setResultFuture(resultFuture);
                    signerWindow.setControllerFactoryCallback(controllerFactoryCallback);
                    signerWindow.setActivityMonitor(activityMonitor);

                    Stage stage = new Stage();
                    signerWindow.start(stage);

                } catch (Exception e) {
                    // An exception on the FX thread would otherwise never reach the caller blocked
                    // on the future; completing it here ends that wait.
                    resultFuture.completeExceptionally(new RuntimeException("Failed to create or show SignerWindow on FX thread", e));
                }
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException clears before reporting the
            // failure through the future.
            Thread.currentThread().interrupt();
            resultFuture.completeExceptionally(new RuntimeException("Interrupted while waiting for JavaFX platform", e));
        } catch (Exception e) {
            resultFuture.completeExceptionally(new RuntimeException("Failed to initiate signing process", e));
        }

        return resultFuture;
    }


    private void updateSettings(RequestSettings requestSettings) {
        Screen screen = requestSettings.getScreen();

        // Only a positive pixel ratio is stored, so 1.5 is saved as view.scale.factor, while null,
        // 0 or a negative value keeps the earlier setting.
        if (screen != null && screen.getDevicePixelRatio() != null && screen.getDevicePixelRatio() > 0.0f) {
            settingsService.saveProperty("view.scale.factor", screen.getDevicePixelRatio());
        }

        // A missing locale falls back to ru, and the enum's string form becomes the language
        // passed to Locale.
        Locales localeAsEnum = Optional.ofNullable(requestSettings.getLocale()).orElse(Locales.ru);
        localeManager.setLocale(new Locale(localeAsEnum.toString()));
    }

    /**
     * Stops at the first problem and completes the future with its code. For each item it checks,
     * in order, for blank content, a blank content type, a content type other than
     * application/json or json, and then the injected validator. Returns true only when every item
     * passes.
     */
    private boolean isRequestValid(JwsJsonMethodRequest jwsJsonMethodRequest, CompletableFuture<Object> resultFuture) {
        List<SignableItem> signableItems = jwsJsonMethodRequest.getSignableItems();
        if (signableItems == null || signableItems.isEmpty()) {
            resultFuture.completeExceptionally(new WindowClientException(WindowClientExceptionCodes.SIGNABLE_DATA_EMPTY));
            return false;
        }

        for (SignableItem signableItem : signableItems) {
            if (StringUtils.isBlank(signableItem.getContent())) {
                resultFuture.completeExceptionally(new WindowClientException(WindowClientExceptionCodes.SIGNABLE_DATA_HAS_NO_CONTENT));
                return false;
            }
            if (StringUtils.isBlank(signableItem.getContentType())) {
                resultFuture.completeExceptionally(new WindowClientException(WindowClientExceptionCodes.SIGNABLE_DATA_HAS_NO_CONTENT_TYPE));
                return false;
            }
            // Case is ignored, so "APPLICATION/JSON" and "Json" pass while "text/plain" fails.
            if (!StringUtils.equalsAnyIgnoreCase(signableItem.getContentType(), "application/json", "json")) {
                resultFuture.completeExceptionally(new WindowClientException(WindowClientExceptionCodes.SIGNABLE_DATA_HAS_INCORRECT_CONTENT_TYPE));
                return false;
            }
            try {
                // The validator reports bad content by throwing WindowClientException, which is
                // put into the future unchanged.
                contentValidator.validate(signableItem.getContent());
            } catch (WindowClientException e) {
                resultFuture.completeExceptionally(e);
                return false;
            }
        }
        return true;
    }

    public JwsMethodSession(SettingsService settingsService, ActivityMonitor activityMonitor, JwsSigner signer, ContentValidator contentValidator) {
        this.settingsService = settingsService;
        this.activityMonitor = activityMonitor;
        this.signer = signer;
        this.contentValidator = contentValidator;
    }
}
