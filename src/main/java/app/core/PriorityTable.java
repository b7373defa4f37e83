package app.core;

/**
 * The picture requests that AudioBridge keeps until it loads them, ranked by priority.
 */
final class PriorityTable {
    static final class Entry {
        final String id;
        final String uri;
        final int width;
        final int height;
        final boolean fx;
        final String fxParams;
        /**
         * Not final, unlike the other fields, so a waiting request's rank can change before it is
         * loaded.
         */
        int priority;

        Entry(String id, String uri, int width, int height, boolean fx, String fxParams, int priority) {
            this.id = id;
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.fx = fx;
            this.fxParams = fxParams;
            this.priority = priority;
        }
    }
}
