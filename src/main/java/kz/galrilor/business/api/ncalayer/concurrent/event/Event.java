package kz.galrilor.business.api.ncalayer.concurrent.event;

/**
 * Marker for everything a SigningService accepts on its queue.
 */
public interface Event {
}
