/*
 * Contract for a signing worker: activate starts it, and submitEvent queues work for it.
 */
package kz.galrilor.business.api.ncalayer.service;

import kz.galrilor.business.api.ncalayer.concurrent.event.Event;

public interface SigningService
{
    void submitEvent(Event event);

    void activate();
}
