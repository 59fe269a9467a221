/*
 * Holds the dictionary resource bundle for one locale at a time. Changing the locale reloads the
 * bundle, and string lookups read from whichever bundle is current.
 */
package kz.galrilor.business.api.ncalayer.ui.fx.locale;

import java.util.Locale;
import java.util.ResourceBundle;

public class LocaleManager {

    private static final String BUNDLE_BASE_NAME = "i18/dictionary";
    private ResourceBundle bundle;
    private Locale currentLocale;

    public LocaleManager(Locale locale) {
        loadBundle(locale);
    }

    public LocaleManager() {
        this(Locale.getDefault());
    }

    public void loadBundle(Locale locale) {
        this.currentLocale = locale;
        // getBundle falls back to less specific locales and throws MissingResourceException if no
        // dictionary bundle exists at all.
        this.bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public void setLocale(Locale newLocale) {
        loadBundle(newLocale);
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }
}
