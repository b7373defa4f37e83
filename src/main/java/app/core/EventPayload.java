package app.core;

/**
 * One event as EventBus hands it to an ActionCallback: the event type travels in length.
 */
public final class EventPayload {
    public int length;
    public byte[] data;
}
