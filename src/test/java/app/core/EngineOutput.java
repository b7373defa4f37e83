package app.core;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the lines that the engine stand-in prints through System.out, so a test can see what
 * reached the engine.
 */
final class EngineOutput extends PrintStream {
    /**
     * Shared by all tests in the JVM. Every access locks the list, because println can run on
     * threads other than the test's.
     */
    private static final List<String> lines = new ArrayList<String>();

    private EngineOutput(PrintStream out) {
        super(out, true);
    }

    /** Starts recording (once per JVM) and forgets what was recorded before. */
    static synchronized void clear() {
        // The stream is wrapped only once, however many tests call this.
        if (!(System.out instanceof EngineOutput))
            System.setOut(new EngineOutput(System.out));
        synchronized (lines) {
            lines.clear();
        }
    }

    @Override
    public void println(String line) {
        if (line != null && line.startsWith("engine: "))
            synchronized (lines) {
                // The "engine: " prefix is dropped, so prefixes passed to find start at the
                // engine's own text.
                lines.add(line.substring(8));
            }
        // Every line still reaches the wrapped stream, whether it was recorded or not.
        super.println(line);
    }

    /** The recorded lines that start with prefix, oldest first. */
    static List<String> find(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (lines) {
            for (String line : lines)
                if (line.startsWith(prefix))
                    found.add(line);
        }
        return found;
    }

    /** The newest recorded line that starts with prefix, or null. */
    static String last(String prefix) {
        List<String> found = find(prefix);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
