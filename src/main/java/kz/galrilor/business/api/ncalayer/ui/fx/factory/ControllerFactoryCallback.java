/*
 * Creates JavaFX controllers. A SignerController receives the services, the locale manager, and
 * the request's operation and signable items. Any other type is built through its no-argument
 * constructor by reflection.
 */
package kz.galrilor.business.api.ncalayer.ui.fx.factory;

import javafx.util.Callback;

import kz.galrilor.business.api.ncalayer.exception.JavaFxControllerFactoryException;
import kz.galrilor.business.api.ncalayer.model.JwsJsonMethodRequest;
import kz.galrilor.business.api.ncalayer.service.SettingsService;
import kz.galrilor.business.api.ncalayer.service.SigningService;
import kz.galrilor.business.api.ncalayer.ui.fx.SignerController;
import kz.galrilor.business.api.ncalayer.ui.fx.locale.LocaleManager;

public class ControllerFactoryCallback implements Callback<Class<?>, Object> {
    private final SettingsService settingsService;
    private final SigningService signingService;
    private final LocaleManager localeManager;
    private final JwsJsonMethodRequest jwsJsonMethodRequest;

    @Override
    public Object call(Class<?> controllerType) {
        // Each call makes a new SignerController, but all of them share the one request given to
        // the constructor, so repeated calls see the same signing data.
        if (controllerType == SignerController.class) {
            SignerController signerController = new SignerController(settingsService, signingService, jwsJsonMethodRequest.getSignatureOperation(), localeManager);
            signerController.setSigningData(jwsJsonMethodRequest.getSignableItems());
            return signerController;
        } else {
            try {
                return controllerType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new JavaFxControllerFactoryException("Ошибка создания контроллера через фабрику: " + controllerType.getName(), e);
            }
        }
    }

    public ControllerFactoryCallback(final SettingsService settingsService, final SigningService signingService, final LocaleManager localeManager, final JwsJsonMethodRequest jwsJsonMethodRequest) {
        this.settingsService = settingsService;
        this.signingService = signingService;
        this.localeManager = localeManager;
        this.jwsJsonMethodRequest = jwsJsonMethodRequest;
    }
}
