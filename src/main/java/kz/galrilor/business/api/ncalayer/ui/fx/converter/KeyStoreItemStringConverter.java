/*
 * Shows a key store item in JavaFX controls by its entry's subject CN, and shows a null item as
 * null.
 */
package kz.galrilor.business.api.ncalayer.ui.fx.converter;

import javafx.util.StringConverter;

import kz.galrilor.business.api.ncalayer.ui.fx.model.KeyStoreItem;

public class KeyStoreItemStringConverter extends StringConverter<KeyStoreItem> {

    @Override
    public String toString(KeyStoreItem keyStoreItem) {
        if (keyStoreItem == null) {
            return null;
        }
        return keyStoreItem.getKeyStoreEntry().getSubjectCn();
    }

    @Override
    public KeyStoreItem fromString(final String s) {
        System.out.println("convert s: " + s + " to KeyStoreItem");
        return null;
    }
}
