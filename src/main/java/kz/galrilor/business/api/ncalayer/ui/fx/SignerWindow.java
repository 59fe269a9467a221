/*
 * Builds and shows the signing window. It loads the FXML view with a controller made by the
 * injected factory, starts a 15-minute inactivity timer that locks the controller, and reports the
 * outcome through a shared CompletableFuture. The resource bundle, result future, controller
 * factory and activity monitor must all be set through the setters before start runs, since start
 * reads each of them. The window's state is copied into the activity monitor: opened after show,
 * closed on hide, and not alive after the timeout.
 */
package kz.galrilor.business.api.ncalayer.ui.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Duration;

import kz.galrilor.business.api.ncalayer.common.BundleLog;
import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.ui.fx.factory.ControllerFactoryCallback;

public class SignerWindow extends Application {

    private static final String FXML_PATH = "/signer-view.fxml";
    private ResourceBundle resourceBundle;
    private Stage primaryStage;
    private CompletableFuture<Object> resultFuture;
    private ControllerFactoryCallback controllerFactoryCallback;
    private ActivityMonitor activityMonitor;

    @Override
    public void start(Stage primaryStage) throws Exception {
        this.primaryStage = primaryStage;
        // Any exception during setup, including the missing FXML and missing bundle cases thrown
        // below, lands in the final catch. The caller therefore sees only the unexpected-error
        // code, not these specific causes.
        try {
            URL fxmlUrl = SignerWindow.class.getResource(FXML_PATH);
            if (fxmlUrl == null) {
                throw new IOException("Не удалось найти FXML файл: " + FXML_PATH);
            }

            if (this.resourceBundle == null) {
                throw new WindowClientException(WindowClientExceptionCodes.WINDOW_LOCALE_NOT_DEFINED);
            }

            FXMLLoader loader = new FXMLLoader(fxmlUrl, this.resourceBundle);
            // The controller is built by the factory rather than by FXMLLoader, so it carries the
            // services and the request's signing data.
            SignerController signerController = (SignerController)controllerFactoryCallback.call(SignerController.class);
            loader.setController(signerController);
            Parent root = loader.load();

            primaryStage.setTitle(resourceBundle.getString("window.title"));

            primaryStage.setAlwaysOnTop(false);

            // The window icon is optional: a missing resource is skipped, and try-with-resources
            // closes the stream once Image has read it.
            try (InputStream inputStream = SignerWindow.class.getResourceAsStream("/icons/galrilor.png")) {
                if (inputStream != null) {
                    primaryStage.getIcons().add(new Image(inputStream));
                }
            }

            // After 15 minutes with no mouse or key input on the stage, the monitor is marked not
            // alive and the controller is locked.
            PauseTransition inactivityDebouncer = new PauseTransition(Duration.minutes(15));
            inactivityDebouncer.setOnFinished(
                    event -> {
                        activityMonitor.setAlive(false);
                        signerController.lock();
                    }
            );
            inactivityDebouncer.play();
            activityMonitor.setAlive(true);
            Scene scene = new Scene(root);
            primaryStage.initOwner(scene.getWindow());
            // Event filters on the stage see every mouse and key event before the scene's nodes
            // do, so any input restarts the 15-minute countdown from zero.
            EventHandler<InputEvent> handleUserActivity = event -> {
                inactivityDebouncer.playFromStart();
            };
            primaryStage.addEventFilter(MouseEvent.ANY, handleUserActivity);
            primaryStage.addEventFilter(KeyEvent.ANY, handleUserActivity);
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            signerController.initializeData(primaryStage, resultFuture);

            // Closing the window before the controller finishes fails the future with the
            // client-closed code. If the controller already completed the future, that result
            // stands.
            primaryStage.setOnHidden(event -> {
                activityMonitor.setWindowIsOpened(false);
                if (!resultFuture.isDone()) {
                    resultFuture.completeExceptionally(new WindowClientException(WindowClientExceptionCodes.WINDOW_CLIENT_CLOSED));
                }
            });

            primaryStage.show();
            activityMonitor.setWindowIsOpened(true);
        } catch (Exception e) {
            BundleLog.LOG.error("Ошибка при запуске окна JavaFX: " + e.getMessage(), e);
            // Completing the future here keeps the waiting caller from blocking forever when the
            // window cannot be built.
            resultFuture.completeExceptionally(new WindowClientException(WindowClientExceptionCodes.WINDOW_CLIENT_UNEXPECTED_ERROR));
        }
    }

    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setResultFuture(CompletableFuture<Object> resultFuture) {
        this.resultFuture = resultFuture;
    }

    public void setControllerFactoryCallback(ControllerFactoryCallback controllerFactoryCallback) {
        this.controllerFactoryCallback = controllerFactoryCallback;
    }

    public void setActivityMonitor(ActivityMonitor activityMonitor) {
        this.activityMonitor = activityMonitor;
    }
}
