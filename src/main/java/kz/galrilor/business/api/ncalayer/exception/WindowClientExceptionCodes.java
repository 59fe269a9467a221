/*
 * Lists the window-client failure kinds, each bound to a dotted i18n key read through a Lombok
 * getter; WindowClientException carries one of these as its code.
 */
package kz.galrilor.business.api.ncalayer.exception;

import lombok.Getter;

@Getter
public enum WindowClientExceptionCodes {

    METHOD_METHOD_NOT_FOUND("ncalayer.module.method.not-found"),

    INCORRECT_SETTINGS_LOCALE("ncalayer.module.settings.locale.incorrect"),
    WINDOW_LOCALE_NOT_DEFINED("ncalayer.module.settings.locale.no-defined"),

    WINDOW_CLIENT_ALREADY_RUNNING("ncalayer.module.session.already-running"),

    /**
     * Failures in incoming signable data: the data is absent, its content or content type is
     * missing or wrong, or its signature operation is wrong.
     */
    SIGNABLE_DATA_EMPTY("ncalayer.module.sign.signable-data.empty"),
    SIGNABLE_DATA_HAS_NO_CONTENT("ncalayer.module.sign.signable-data.has-no-content"),
    SIGNABLE_DATA_HAS_NO_CONTENT_TYPE("ncalayer.module.sign.signable-data.has-no-content-type"),
    SIGNABLE_DATA_HAS_INCORRECT_CONTENT_TYPE("ncalayer.module.sign.signable-data.has-incorrect-content-type"),
    SIGNABLE_DATA_HAS_INCORRECT_CONTENT("ncalayer.module.sign.signable-data.has-incorrect-content"),
    SIGNABLE_DATA_HAS_INCORRECT_SIGNATURE_OPERATION("ncalayer.module.sign.signable-data.has-incorrect-signature-operation"),

    WINDOW_CLIENT_CLOSED("ncalayer.module.window.closed"),

    /**
     * Healthcheck failures, covering a ping that was not understood and a session that is inactive
     * or cannot be found.
     */
    HEALTHCHECK_PING_WHAT("ncalayer.module.healthcheck.ping.what"),
    HEALTHCHECK_SESSION_INACTIVE("ncalayer.module.healthcheck.session.inactive"),
    HEALTHCHECK_SESSION_NOT_FOUND("ncalayer.module.healthcheck.session.not-found"),

    /**
     * The catch-all code ends the constant list, so the semicolon after it must stay before the
     * field declarations.
     */
    WINDOW_CLIENT_UNEXPECTED_ERROR("ncalayer.module.unexpected-error");

    /**
     * The key is fixed per constant at construction, so renaming a key changes what any lookup by
     * that string finds.
     */
    private final String i18nCode;

    WindowClientExceptionCodes(String i18nCode) {
        this.i18nCode = i18nCode;
    }
}
