/*
 * Answers the healthcheck call by checking a request flag and two status values pushed in by the
 * activity monitor. The constructor subscribes a callback that copies the monitor's alive and
 * window-opened values into volatile fields. invoke reads those fields on the calling thread, so
 * it sees the last values the monitor published. Checks run as ping, then alive, then window
 * opened, and the first failure throws its own error code.
 */
package kz.galrilor.business.api.ncalayer.service.method;

import kz.galrilor.business.api.ncalayer.exception.WindowClientException;
import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;
import kz.galrilor.business.api.ncalayer.mapper.HealthcheckMethodRequestMapper;
import kz.galrilor.business.api.ncalayer.model.HealthcheckMethodRequest;
import kz.galrilor.business.api.ncalayer.model.HealthcheckMethodResponse;
import kz.galrilor.business.api.ncalayer.ui.fx.ActivityMonitor;
import kz.galrilor.business.api.ncalayer.vendor.commonslang3.BooleanUtils;

import org.json.JSONObject;

/**
 * Обработчик метода healthcheck
 * Метод возвращает пустой ответ, если сессия активна и окно открыто.
 */
public class HealthcheckMethodHandler implements MethodHandler {
    private final HealthcheckMethodRequestMapper requestMapper = new HealthcheckMethodRequestMapper();
    /**
     * Both flags start false, so a healthcheck before the monitor's first notification reports an
     * inactive session.
     */
    private volatile boolean isAlive = false;
    private volatile boolean isWindowOpened = false;

    public HealthcheckMethodHandler(ActivityMonitor activityMonitor) {
        ActivityMonitor.Subscription subscription = (isAliveValue, isWindowOpenedValue) -> {
            isAlive = isAliveValue;
            isWindowOpened = isWindowOpenedValue;
        };
        activityMonitor.subscribe(subscription);
    }

    @Override
    public Object invoke(JSONObject args) {
        System.out.println("Call HealthcheckMethodHandler.invoke");
        final HealthcheckMethodRequest methodRequest = requestMapper.map(args);

        // isNotTrue treats a null ping like false, so a request without the flag is rejected.
        if (BooleanUtils.isNotTrue(methodRequest.getPing())) {
            throw new WindowClientException(WindowClientExceptionCodes.HEALTHCHECK_PING_WHAT);
        }

        if (!isAlive) {
            throw new WindowClientException(WindowClientExceptionCodes.HEALTHCHECK_SESSION_INACTIVE);
        }

        if (!isWindowOpened) {
            throw new WindowClientException(WindowClientExceptionCodes.HEALTHCHECK_SESSION_NOT_FOUND);
        }

        return new HealthcheckMethodResponse();
    }
}
