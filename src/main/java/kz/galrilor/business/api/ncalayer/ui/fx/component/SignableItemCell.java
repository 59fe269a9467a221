/*
 * Renders one signable item per list row, with its name on the left. On the right are a preview
 * button and a 16-pixel icon showing whether the item is signed. Pressing the button asks the
 * controller to show the current item's content. Icons are loaded once per path into a cache
 * shared by all cells.
 */
package kz.galrilor.business.api.ncalayer.ui.fx.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import kz.galrilor.business.api.ncalayer.ui.fx.SignerController;
import kz.galrilor.business.api.ncalayer.ui.fx.model.SignableItem;

public class SignableItemCell extends ListCell<SignableItem> {

    // --- UI Компоненты ---
    private final BorderPane layout = new BorderPane();
    private final Label descriptionLabel = new Label();
    private final Button viewButton;
    private final ImageView statusIcon = new ImageView(); // Иконка статуса
    private final HBox rightContainer = new HBox(5); // Контейнер для кнопки и иконки

    /**
     * The cache is static and concurrent, so all cells and threads share it and each icon image is
     * decoded once rather than per row or per update.
     */
    private static final Map<String, Image> iconCache = new ConcurrentHashMap<>();

    // --- Константы для путей к иконкам ---
    private static final String ICON_PATH_SIGNED = "/icons/signed-checkmark.png";
    private static final String ICON_PATH_UNSIGNED = "/icons/unsigned-circle.png";


    public SignableItemCell(SignerController signerController) {
        getStyleClass().add("signable-item-cell");
        layout.getStyleClass().add("signable-item-layout");
        descriptionLabel.getStyleClass().add("signable-item-description");
        statusIcon.getStyleClass().add("signable-item-status-icon");
        // The button label is looked up once per cell from the controller's locale manager, so a
        // later locale change does not relabel existing cells.
        String viewButtonText = signerController.getLocaleManager().getString("button.documentPreview.text");
        viewButton = new Button(viewButtonText);
        viewButton.getStyleClass().add("signable-item-button");
        statusIcon.setFitWidth(16);
        statusIcon.setFitHeight(16);
        statusIcon.setPreserveRatio(true);
        rightContainer.setAlignment(Pos.CENTER_RIGHT);
        rightContainer.getChildren().addAll(viewButton, statusIcon); // Кнопка, потом иконка
        layout.setLeft(descriptionLabel);
        layout.setRight(rightContainer);
        BorderPane.setAlignment(descriptionLabel, Pos.CENTER_LEFT);
        BorderPane.setAlignment(rightContainer, Pos.CENTER_RIGHT);
        viewButton.setOnAction(
                event -> {
                    // Cells are reused for different rows, so the item is read when the button is
                    // clicked; an empty cell does nothing.
                    SignableItem item = getItem();
                    if (item != null) {
                        signerController.showItemDataDialog(item.getContent());
                    }
                }
        );
    }

    // Метод для получения иконки из кэша или загрузки
    private Image getIcon(String path) {
        return iconCache.computeIfAbsent(path, key -> {
            try {
                // Adds a leading slash so the path resolves from the classpath root. Both
                // constants already have one; for example, icons/a.png would become /icons/a.png.
                String resourcePath = key.startsWith("/") ? key : "/" + key;
                return new Image(getClass().getResourceAsStream(resourcePath));
            } catch (Exception e) {
                System.err.println("Cannot load icon: " + key + " - " + e.getMessage());
                return null; // Возвращаем null при ошибке загрузки
            }
        });
    }


    @Override
    protected void updateItem(SignableItem item, boolean empty) {
        super.updateItem(item, empty);
        // A reused cell that becomes empty must drop its graphic; otherwise it would keep showing
        // the previous item's row.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            descriptionLabel.setText(item.getName());
            boolean isSigned = item.isSignedStatus();
            Image icon = getIcon(isSigned ? ICON_PATH_SIGNED : ICON_PATH_UNSIGNED);

            statusIcon.setImage(icon);
            setGraphic(layout);
        }
    }
}
