package app.core;

import java.util.Comparator;

/**
 * Sorts by getPriority in descending order. Subtraction can overflow for values of opposite sign far
 * apart.
 */
final class TaskPriorityComparator implements Comparator {
    private RenderThread owner;

    TaskPriorityComparator(RenderThread renderThread) {
        this.owner = renderThread;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        return ((PlaybackControl) rhs).getPriority() - ((PlaybackControl) lhs).getPriority();
    }
}
