package app.core;

/**
 * One event as EventBus hands it to an ActionCallback: its type and its data.
 */
public final class EventPayload {
    public int type;
    public byte[] data;
}
