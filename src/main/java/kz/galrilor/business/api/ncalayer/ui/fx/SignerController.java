/*
 * Controls a JavaFX signing window. It lists the items to sign and takes a PKCS#12 file path and
 * password. Each edit to either field restarts a 500 ms debounce that loads the file's
 * signature-key aliases into a choice box. The sign button opens the key store and builds a
 * SigningEntity for the chosen alias. It submits a SelectKeyStoreEvent, then one SignEvent per
 * item, to SigningService with this controller as callback. Success callbacks mark items by index.
 * When all items are signed, the last result's type picks a compact or JSON response, which
 * completes resultFuture before the stage closes. A failure re-enables the controls instead. The
 * constructor runs first, then setSigningData before initialize, then initializeData, which
 * supplies the stage and future that scaling, dialogs and the success handlers use.
 */
package kz.galrilor.business.api.ncalayer.ui.fx;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import kz.galrilor.business.api.ncalayer.common.BundleLog;
import kz.galrilor.business.api.ncalayer.concurrent.event.SelectKeyStoreEvent;
import kz.galrilor.business.api.ncalayer.concurrent.event.SignEvent;
import kz.galrilor.business.api.ncalayer.concurrent.event.SigningCallback;
import kz.galrilor.business.api.ncalayer.model.CompactJwsMethodResponse;
import kz.galrilor.business.api.ncalayer.model.CompactJwsSignedItem;
import kz.galrilor.business.api.ncalayer.model.JwsJsonMethodResponse;
import kz.galrilor.business.api.ncalayer.model.JwsJsonSignedItem;
import kz.galrilor.business.api.ncalayer.model.SignatureOperation;
import kz.galrilor.business.api.ncalayer.model.SigningResult;
import kz.galrilor.business.api.ncalayer.model.SigningType;
import kz.galrilor.business.api.ncalayer.service.SettingsService;
import kz.galrilor.business.api.ncalayer.service.SigningService;
import kz.galrilor.business.api.ncalayer.ui.fx.component.SignableItemCell;
import kz.galrilor.business.api.ncalayer.ui.fx.converter.KeyStoreItemStringConverter;
import kz.galrilor.business.api.ncalayer.ui.fx.locale.LocaleManager;
import kz.galrilor.business.api.ncalayer.ui.fx.model.KeyStoreItem;
import kz.galrilor.business.api.ncalayer.ui.fx.model.SignableItem;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.model.SigningEntity;
import kz.gov.quaberex.reference.KNCACertificateType;
import kz.gov.quaberex.reference.KeyStoreEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class SignerController implements SigningCallback {

    /**
     * UI copies of the items to sign. The position in this list is the index sent in each
     * SignEvent and used by onSigningSuccess to find the item again, so it must not be reordered
     * while signing runs.
     */
    private final ObservableList<SignableItem> signableItems = FXCollections.observableArrayList();

    @FXML
    private Menu windowScaleMenu;
    @FXML
    private TextField p12FilePathField;
    @FXML
    private PasswordField p12PasswordField;
    @FXML
    private Button selectFileButton;
    @FXML
    private Button signButton;
    @FXML
    private Label statusLabel;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private ToggleGroup scaleToggleGroup;
    @FXML
    private VBox contentRoot;
    @FXML
    private MenuBar menuBar;
    @FXML
    private ListView<SignableItem> documentsListView;
    @FXML
    private HBox keySelectionBox;
    @FXML
    private ChoiceBox<KeyStoreItem> keyAliasChoiceBox;
    @FXML
    private StackPane overlayPane;
    @FXML
    private Label overlayText;

    /**
     * Font size at scale 1. The effective size is this times scaleFactor, e.g. 13.0 * 1.5 = 19.5
     * px.
     */
    private final double BASE_FONT_SIZE = 13.0;
    /**
     * Window width at scale 1. applyScaling multiplies it, e.g. 550 * 0.5 = 275 at the default
     * factor.
     */
    private final double PREF_WIDTH = 550;
    /**
     * Window height at scale 1, e.g. 350 * 1.5 = 525.
     */
    private final double PREF_HEIGHT = 350;

    private Stage stage;
    /**
     * Completed only by the two success handlers, with a CompactJwsMethodResponse or a
     * JwsJsonMethodResponse.
     */
    private CompletableFuture<Object> resultFuture;

    private final SettingsService settingsService;
    private final SigningService signingService;
    private final SignatureOperation signatureOperation;
    private final LocaleManager localeManager;

    /**
     * Loaded from settings in initialize and replaced by the scale menu. Values of zero or below
     * are ignored by applyScaling.
     */
    private double scaleFactor;

    // Debounce components
    private PauseTransition keyLoadDebouncer;
    /**
     * Quiet time after the last edit of the path or password before tryLoadKeys runs.
     */
    private final long DEBOUNCE_DELAY_MS = 500;

    /**
     * The same list object is set as the choice box items, so clearing
     * keyAliasChoiceBox.getItems() in tryLoadKeys clears this list too.
     */
    private ObservableList<KeyStoreItem> keyList = FXCollections.observableArrayList();

    @FXML
    private void initialize() {
        showProgress(false);
        statusLabel.setText("");

        documentsListView.setItems(signableItems);
        documentsListView.setCellFactory(listView -> new SignableItemCell(this));

        // Falls back to 0.5 when the property is not stored.
        scaleFactor = settingsService.getProperty("view.scale.factor", Double.class, 0.5);
        System.out.println("Scale factor: " + scaleFactor);
        for (MenuItem item : windowScaleMenu.getItems()) {
            Object userData = item.getUserData();
            RadioMenuItem radioMenuItem = (RadioMenuItem) item;
            // Selects the menu item by string comparison. With a factor of 1.5, Double.toString
            // gives "1.5", so only an item whose user data is exactly "1.5" is selected, while
            // "1.50" would not match.
            radioMenuItem.setSelected(String.valueOf(userData).equals(Double.toString(scaleFactor)));
        }
        // Deferred, because applyScaling dereferences stage and its scene. initializeData must
        // have run by the time this runnable executes.
        Platform.runLater(this::applyScaling);

        // Debounce key loading
        keyLoadDebouncer = new PauseTransition(Duration.millis(DEBOUNCE_DELAY_MS));
        // PauseTransition fires on the FX application thread, so tryLoadKeys can touch controls
        // directly.
        keyLoadDebouncer.setOnFinished(event -> this.tryLoadKeys());

        // Every change to either field restarts the timer, so keys load only after 500 ms with no
        // further edits. Typing a ten-character password triggers one load, not ten.
        p12FilePathField.textProperty().addListener((obs, oldVal, newVal) -> handleInputChange());
        p12PasswordField.textProperty().addListener((obs, oldVal, newVal) -> handleInputChange());

        keyAliasChoiceBox.setItems(keyList);
        keyAliasChoiceBox.setConverter(new KeyStoreItemStringConverter());

        // The controller factory calls setSigningData before FXML loading runs initialize, so the
        // list normally holds the items here and the controls stay enabled.
        if (signableItems.isEmpty()) {
            setControlsDisabled(true); // Nothing to sign yet, keep signing elements disabled
        }

        // Keeps the overlay catching clicks, so once lock makes it visible, the controls beneath
        // stop receiving mouse input.
        overlayPane.setMouseTransparent(false); // Block mouse events
    }

    private void handleInputChange() {
        // Restarts the countdown from zero even if a previous one is still running.
        keyLoadDebouncer.playFromStart();
    }

    public void initializeData(Stage stage, CompletableFuture<Object> resultFuture) {
        this.stage = stage;
        this.resultFuture = resultFuture;
    }

    /**
     * Called with an item's data from outside this class, for example by the list cells that
     * receive this controller. A String that parses as a JSON object is shown indented by two
     * spaces. Any other String is shown raw with the invalid-JSON header. Anything else, including
     * null, gets a plain alert naming its runtime class or null.
     */
    public void showItemDataDialog(Object data) {
        if (data instanceof String) {
            String jsonText = (String) data;

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(this.stage);
            alert.setTitle(localeManager.getString("alert.jsonSignPreview.title"));
            alert.setHeaderText(localeManager.getString("alert.jsonSignPreview.header.normal"));

            // Re-fires every mouse and key event from the dialog's scene at the owner stage, so
            // handlers registered on the stage also see input while this modal dialog is open.
            alert.getDialogPane().getScene().addEventFilter(MouseEvent.ANY, event -> this.stage.fireEvent(event));
            alert.getDialogPane().getScene().addEventFilter(KeyEvent.ANY, event -> this.stage.fireEvent(event));

            double newFontSize = BASE_FONT_SIZE * scaleFactor;
            // Locale.ROOT forces a decimal point. At factor 1.5 this yields "19.50px", whereas a
            // comma-decimal default locale would format "19,50px", which the CSS parser would not
            // read as intended.
            alert.getDialogPane().setStyle(String.format(Locale.ROOT, "-fx-font-size: %.2fpx;", newFontSize));

            final TextArea dialogTextArea = new TextArea();
            dialogTextArea.setEditable(false);
            dialogTextArea.setWrapText(true);

            try {
                JSONObject jsonObject = new JSONObject(jsonText);
                dialogTextArea.setText(jsonObject.toString(2));
            } catch (JSONException e) {
                dialogTextArea.setText(jsonText);
                alert.setHeaderText(localeManager.getString("alert.jsonSignPreview.header.invalid"));
            }

            dialogTextArea.setPrefRowCount(15);
            dialogTextArea.setPrefColumnCount(60);

            alert.getDialogPane().setContent(dialogTextArea);

            alert.setResizable(true);
            alert.showAndWait();
        } else {
            showAlert(
                Alert.AlertType.INFORMATION,
                "Просмотр данных",
                "Невозможно отобразить данные типа: " + (data != null ? data.getClass().getName() : "null")
            );
        }
    }

    @FXML
    private void selectFileButtonAction() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(localeManager.getString("fileChooser.p12Keystore.title"));
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(localeManager.getString("fileChooser.p12Keystore.filter.pkcs12Description"), "*.p12")
        );

        // Blocks until the dialog closes and returns null on cancel.
        File selectedFile = fileChooser.showOpenDialog(this.stage);
        if (selectedFile != null) {
            p12FilePathField.setText(selectedFile.getAbsolutePath());
            updateStatus(localeManager.getString("status.keyFileSelected"), false);
            // Clearing the password fires the field listener, so the debounced key load then finds
            // an empty password, hides the key selection and leaves it empty until a new password
            // is typed.
            p12PasswordField.clear();
        } else {
            updateStatus(localeManager.getString("status.keyFileSelectionCanceled"), true);
        }
    }

    @FXML
    private void handleSignButtonAction() {
        final String p12Path = p12FilePathField.getText();
        final String password = p12PasswordField.getText();

        // Checks run in order: path present, file exists, password present. Each shows an error
        // and stops before any key-store access.
        if (p12Path == null || p12Path.trim().isEmpty()) {
            showError(localeManager.getString("alert.error.message.selectP12KeystoreRequired"));
            return;
        }

        File p12File = new File(p12Path);
        // Rejects directories as well as missing paths.
        if (!p12File.exists() || !p12File.isFile()) {
            showError(localeManager.getString("alert.error.message.keyFileNotFoundOrInvalid"));
            return;
        }

        if (password == null || password.isEmpty()) {
            showError(localeManager.getString("alert.error.message.p12PasswordRequired"));
            p12PasswordField.requestFocus();
            return;
        }

        // Null when no keys have been loaded for the current path and password.
        KeyStoreItem keyStoreItem = keyAliasChoiceBox.getValue();

        KeyStore keyStore;
        // The key store is opened again here rather than reused from tryLoadKeys, because building
        // the SigningEntity needs the KeyStore object itself.
        try {
            // A wrong password or unreadable file is shown in an error dialog.
            keyStore = KeyStoreUtil.getKeyStore(Storage.PKCS12, p12Path, password.toCharArray(), new KalkanProvider());
        } catch (KeyStoreException | NoSuchProviderException | ProviderUtilException | IOException |
                 NoSuchAlgorithmException | CertificateException e) {
            showError(localeManager.getString("status.error.keysLoadFailed") + ": " + e.getMessage());
            return;
        }

        // Checked after the key store opens, so a bad password or file is reported before the
        // missing-key case.
        if (keyStoreItem == null) {
            showError(localeManager.getString("status.error.noKeysInFile"));
            return;
        }

        SigningEntity signingEntity;
        try {
            signingEntity = KeyStoreUtil.getSigningEntity(keyStore, keyStoreItem.getAlias(), password.toCharArray());
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | ProviderUtilException ex) {
            showError(localeManager.getString("status.error.keysLoadFailed") + ": " + ex.getMessage());
            return;
        }

        // The key-store event is submitted before any SignEvent, and controls are disabled right
        // after so the batch cannot be started twice.
        signingService.submitEvent(new SelectKeyStoreEvent(signingEntity, password.toCharArray()));
        setControlsDisabled(true);
        showProgress(true);
        updateStatus(localeManager.getString("status.signingInProgress"), false);

        // Submits every item, including ones already marked signed by an earlier partly failed
        // run, each with its list index.
        for (int i = 0; i < signableItems.size(); i++) {
            SignableItem signableItem = signableItems.get(i);
            signingService.submitEvent(
                    new SignEvent(
                            i,
                            signableItem.getContent(),
                            signableItem.getContentType(),
                            signableItem.getSpanId(),
                            signatureOperation,
                            this
                    )
            );
        }
    }

    @FXML
    private void handleScaleChangeAction(ActionEvent event) {
        // Reads the toggle that is now selected rather than the event source. Its user data must
        // be a numeric string such as "1.5", otherwise parseDouble throws.
        RadioMenuItem selectedMenuItem = (RadioMenuItem) scaleToggleGroup.getSelectedToggle();
        String userData = (String) selectedMenuItem.getUserData();
        double scaleFactor = Double.parseDouble(userData);
        // Persisted so the next initialize restores the same scale.
        settingsService.saveProperty("view.scale.factor", scaleFactor);
        this.scaleFactor = scaleFactor;
        applyScaling();
    }
    private void applyScaling() {
        // contentRoot is null before FXML injection. A factor of zero or below leaves the current
        // styling and size untouched.
        if (contentRoot != null && scaleFactor > 0) {
            double newFontSize = BASE_FONT_SIZE * scaleFactor;
            // String concatenation uses Double.toString, which always writes a dot, e.g. "19.5px".
            contentRoot.setStyle("-fx-font-size: " + newFontSize + "px;");
            menuBar.setStyle("-fx-font-size: " + newFontSize + "px;");
            final Window window = this.stage.getScene().getWindow();
            // At factor 1.5 the window becomes 825 by 525.
            window.setWidth(PREF_WIDTH * scaleFactor);
            window.setHeight(PREF_HEIGHT * scaleFactor);
        }
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        // Closes the stage without completing resultFuture.
        this.stage.close();
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(this.stage);
        alert.setTitle(localeManager.getString("alert.error.title"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Signing callbacks may arrive off the FX thread. This method, setControlsDisabled and
     * showProgress run directly on the FX thread and otherwise re-post themselves with the same
     * arguments.
     */
    private void updateStatus(final String message, final boolean isError) {
        if (Platform.isFxApplicationThread()) {
            statusLabel.setText(message != null ? message : "");
            statusLabel.setStyle(isError ? "-fx-text-fill: red;" : "-fx-text-fill: grey;");
        } else {
            Platform.runLater(() -> updateStatus(message, isError));
        }
    }

    private void setControlsDisabled(final boolean disabled) {
        if (Platform.isFxApplicationThread()) {
            p12FilePathField.setDisable(disabled);
            p12PasswordField.setDisable(disabled);
            selectFileButton.setDisable(disabled);
            signButton.setDisable(disabled);
            keyAliasChoiceBox.setDisable(disabled);
        } else {
            Platform.runLater(() -> setControlsDisabled(disabled));
        }
    }

    private void showProgress(final boolean show) {
        if (Platform.isFxApplicationThread()) {
            progressIndicator.setVisible(show);
            progressIndicator.setManaged(show);
        } else {
            Platform.runLater(() -> showProgress(show));
        }
    }

    /**
     * Synchronized so concurrent callbacks do not interleave updates and the all-signed check.
     * With three items, only the callback that signs the last remaining item sees allMatch true.
     * That callback's result type alone decides which response is built. A type other than COMPACT
     * or JSON re-enables the controls but completes nothing.
     */
    @Override
    public synchronized void onSigningSuccess(final int signableItemIndex, final SigningResult signingResult) {
        SignableItem signableItem = signableItems.get(signableItemIndex);
        signableItem.setSignedStatus(true);
        signableItem.setSignature(signingResult.getSignature());
        final boolean allItemsSigned = signableItems.stream().allMatch(SignableItem::isSignedStatus);
        // Controls stay disabled until every item is signed, so the batch cannot be resubmitted
        // while items are still in progress.
        if (allItemsSigned) {
            setControlsDisabled(false);
            showProgress(false);
        }
        if (SigningType.COMPACT.equals(signingResult.getType()) && allItemsSigned) {
            this.onCompactJwsSigningSuccess();
        } else if (SigningType.JSON.equals(signingResult.getType()) && allItemsSigned) {
            this.onJsonJwsSigningSuccess();
        }
    }

    private void onJsonJwsSigningSuccess() {
        // Posted to the FX thread because completing the future and closing the stage follow a
        // callback from the signing service. Items are emitted in list order, each carrying its
        // id, spanId and signature as the JWS.
        Platform.runLater(() -> {
            updateStatus(localeManager.getString("status.dataSignedSuccessfully"), false);

            List<JwsJsonSignedItem> signedItems = new ArrayList<>();
            for (SignableItem item : this.signableItems) {
                JwsJsonSignedItem signedItem = new JwsJsonSignedItem();
                signedItem.setId(item.getId());
                signedItem.setSpanId(item.getSpanId());
                signedItem.setJws(item.getSignature());
                signedItems.add(signedItem);
            }

            JwsJsonMethodResponse jwsJsonMethodResponse = new JwsJsonMethodResponse();
            jwsJsonMethodResponse.setSignedItems(signedItems);
            resultFuture.complete(jwsJsonMethodResponse);
            this.stage.close();
        });
    }
    private void onCompactJwsSigningSuccess() {
        Platform.runLater(() -> {
            updateStatus(localeManager.getString("status.dataSignedSuccessfully"), false);

            List<CompactJwsSignedItem> signedItems = new ArrayList<>();
            // Unlike the JSON response, each compact item also carries its name, content and
            // content type.
            for (SignableItem item : this.signableItems) {
                CompactJwsSignedItem signedItem = new CompactJwsSignedItem();
                signedItem.setId(item.getId());
                signedItem.setName(item.getName());
                signedItem.setContent(item.getContent());
                signedItem.setContentType(item.getContentType());
                signedItem.setSpanId(item.getSpanId());
                signedItem.setSignature(item.getSignature());
                signedItems.add(signedItem);
            }

            CompactJwsMethodResponse compactJwsMethodResponse = new CompactJwsMethodResponse();
            compactJwsMethodResponse.setSignedItems(signedItems);
            // The future is completed before the stage closes, so a waiter gets the response even
            // if closing triggers other handlers.
            resultFuture.complete(compactJwsMethodResponse);
            this.stage.close();
        });
    }

    @Override
    public void onSigningFailure(final Exception error) {
        // Only re-enables the controls. Items already marked signed keep their status, and the
        // next sign click resubmits the whole list.
        setControlsDisabled(false);
        showProgress(false);
        System.err.println(error.getMessage());
        updateStatus(error.getMessage(), true);
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.initOwner(this.stage);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Runs on the FX thread from the debouncer. It always clears the aliases and hides the key
     * selection first, so a failed or skipped load never leaves aliases from a previous file or
     * password visible.
     */
    private void tryLoadKeys() {
        final String filePath = p12FilePathField.getText();
        final String password = p12PasswordField.getText();
        keyAliasChoiceBox.getItems().clear();
        keySelectionBox.setVisible(false);
        keySelectionBox.setManaged(false);

        // With an empty path or password, the selection stays hidden and the status label is left
        // as it was.
        if (filePath == null || filePath.trim().isEmpty() || password == null || password.isEmpty()) {
            return;
        }

        BundleLog.LOG.info("Attempting to load keys from: " + filePath);
        Map<String, KeyStoreEntry> keyAliases = null;
        try {
            // Requests only entries of certificate type SIGNATURE, keyed by alias.
            keyAliases = KeyStoreUtil.getKeyStoreEntries(
                    Storage.PKCS12,
                    filePath,
                    KNCACertificateType.SIGNATURE,
                    password.toCharArray(),
                    new KalkanProvider()
            );
        } catch (IOException | KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException |
                 CertificateException e) {
            // A missing file or a wrong password ends up here and is shown in the status label.
            statusLabel.setText(localeManager.getString("status.error.keysLoadFailed"));
            return;
        } catch (UnrecoverableKeyException | ProviderUtilException e) {
            return;
        }

        try {
            List<KeyStoreItem> keyStoreItems = new ArrayList<>();
            for (Map.Entry<String, KeyStoreEntry> entry : keyAliases.entrySet()) {
                // Each item pairs the alias with the entry's subject CN, and the converter set in
                // initialize renders it in the choice box.
                keyStoreItems.add(new KeyStoreItem(entry.getKey(), entry.getValue().getSubjectCn(), entry.getValue()));
            }

            if (keyStoreItems.isEmpty()) {
                BundleLog.LOG.info("No key entries found in the P12 file: " + filePath);
                keyList.clear();
                statusLabel.setText(localeManager.getString("status.error.noKeysInFile"));
            } else {
                BundleLog.LOG.info("Successfully loaded " + keyStoreItems.size() + " key aliases.");
                keyList.addAll(keyStoreItems);
                // Selecting the first alias ensures handleSignButtonAction finds a non-null value
                // without the user choosing one.
                keyAliasChoiceBox.getSelectionModel().selectFirst();
                keySelectionBox.setVisible(true);
                keySelectionBox.setManaged(true);
                statusLabel.setText(localeManager.getString("status.keysLoadedSelectForSigning"));
            }
        } catch (Exception e) {
            BundleLog.LOG.error("Failed to load keys from P12 file: " + filePath, e);
            statusLabel.setText(localeManager.getString("status.error.keysLoadFailed") + ": " + e.getMessage());
            keySelectionBox.setVisible(false);
            keySelectionBox.setManaged(false);
        }
    }

    /**
     * Appends rather than replaces, so calling this twice lists each item twice. Every item starts
     * unsigned, with id, name, content, content type and spanId taken from the model item.
     */
    public void setSigningData(final List<kz.galrilor.business.api.ncalayer.model.SignableItem> signableItems) {
        for (kz.galrilor.business.api.ncalayer.model.SignableItem signableItem : signableItems) {
            this.signableItems.add(
                new SignableItem(
                    signableItem.getId(), signableItem.getName(), false, signableItem.getContent(), signableItem.getContentType(), signableItem.getSpanId()
                )
            );
        }
    }

    /**
     * Shows the blocking overlay. Nothing in this class hides it again.
     */
    public void lock() {
        overlayPane.setVisible(true);
    }

    /**
     * Collaborators arrive through the constructor, and the controller factory provides them.
     */
    public SignerController(
        final SettingsService settingsService,
        final SigningService signingService,
        final SignatureOperation signatureOperation,
        final LocaleManager localeManager
    ) {
        this.settingsService = settingsService;
        this.signingService = signingService;
        this.signatureOperation = signatureOperation;
        this.localeManager = localeManager;
    }

    public LocaleManager getLocaleManager() {
        return this.localeManager;
    }
}
