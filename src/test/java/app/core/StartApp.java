package app.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as README describes: the main activity launched by Robolectric through create,
 * start and resume. What the engine stand-in receives is printed on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Nothing is asserted: the test fails only if create, start or resume throws.
        Robolectric.buildActivity(AppHost.class).create().start().resume();
    }
}
