/*
 * Holds the services created at module start in a volatile static field that any thread reads
 * through getInstance without locking. init is synchronized and builds a whole new context each
 * time, replacing the previous one. Building a context also initializes the MethodHandlerRegistry
 * singleton with the same settings service, signers and activity monitor, so handlers taken from
 * the registry afterwards work with those services. It also turns off JavaFX implicit exit.
 */
package kz.galrilor.business.api.ncalayer;

import javafx.application.Platform;

import kz.galrilor.business.api.ncalayer.crypto.JwsSigner;
import kz.galrilor.business.api.ncalayer.exception.NoJbApiNcaModuleContextInitializedException;
import kz.galrilor.business.api.ncalayer.service.SettingsService;
import kz.galrilor.business.api.ncalayer.service.method.MethodHandlerRegistry;
import kz.galrilor.business.api.ncalayer.ui.fx.ActivityMonitor;

/**
 * Module-wide services, created by init when the module starts; a later init replaces the context.
 */
public final class JbApiNcaModuleContext {
    /**
     * Volatile because init writes under a lock while getInstance reads without one; the write
     * publishes the fully built context to reader threads.
     */
    private static volatile JbApiNcaModuleContext instance;

    private final SettingsService settingsService;
    private final JwsSigner compactJwsSigner;
    private final JwsSigner jwsJsonSigner;
    private final ActivityMonitor activityMonitor;
    private final MethodHandlerRegistry methodHandlerRegistry;

    private JbApiNcaModuleContext(SettingsService settingsService,
                                  JwsSigner compactJwsSigner,
                                  JwsSigner jwsJsonSigner,
                                  ActivityMonitor activityMonitor) {
        this.settingsService = settingsService;
        this.compactJwsSigner = compactJwsSigner;
        this.jwsJsonSigner = jwsJsonSigner;
        this.activityMonitor = activityMonitor;
        // The registry is a process-wide singleton, not owned by this context, so each later init
        // re-initializes the same registry with the new services.
        this.methodHandlerRegistry = MethodHandlerRegistry.getInstance();
        this.methodHandlerRegistry.init(settingsService, compactJwsSigner, jwsJsonSigner, activityMonitor);
        // Closing the last signing window must not shut down the FX toolkit the module reuses.
        Platform.setImplicitExit(false);
    }

    /**
     * Replaces any existing context; callers holding the old one keep using it.
     */
    public static synchronized JbApiNcaModuleContext init(SettingsService settingsService,
                                                          JwsSigner compactJwsSigner,
                                                          JwsSigner jwsJsonSigner,
                                                          ActivityMonitor activityMonitor) {
        instance = new JbApiNcaModuleContext(settingsService, compactJwsSigner, jwsJsonSigner, activityMonitor);
        return instance;
    }

    /**
     * Throws NoJbApiNcaModuleContextInitializedException until init has been called.
     */
    public static JbApiNcaModuleContext getInstance() {
        // Read once into a local so the null check and the returned value agree even if init runs
        // at the same moment.
        JbApiNcaModuleContext context = instance;
        if (context == null) {
            throw new NoJbApiNcaModuleContextInitializedException();
        }
        return context;
    }

    public MethodHandlerRegistry getMethodHandlerRegistry() {
        return methodHandlerRegistry;
    }
}
