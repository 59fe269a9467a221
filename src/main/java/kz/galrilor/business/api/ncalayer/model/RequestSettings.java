/*
 * Holds per-request display settings; the request mapper leaves screen and locale null when
 * settings is absent and sets both otherwise.
 */
package kz.galrilor.business.api.ncalayer.model;

public class RequestSettings {

    private Screen screen;

    public Locales locale;

    public Screen getScreen() {
        return screen;
    }

    public Locales getLocale() {
        return locale;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setLocale(Locales locale) {
        this.locale = locale;
    }
}
