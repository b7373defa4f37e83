package app.core;

import java.lang.ref.WeakReference;

/**
 * Keeps the state of a service connection that ServiceBinding reports: 2 connected, 0 idle.
 */
final class ServiceHost {
    final Object stateLock = new Object();
    /**
     * Meant to be read and written while holding stateLock.
     */
    int connectionState = 0;
    private boolean bound = false;

    void setBound(boolean bound) {
        this.bound = bound;
    }

    static final class ServiceHostCallback {
        final WeakReference<ServiceHost> hostRef;

        ServiceHostCallback(ServiceHost host) {
            // Weak, so a pending callback does not keep the host alive; get() may return null.
            hostRef = new WeakReference<ServiceHost>(host);
        }
    }
}
