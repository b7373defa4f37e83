/*
 * Service connection that records binding state on a ServiceHost reached through its owner's
 * hostRef, doing nothing once hostRef yields null. Both callbacks write connectionState under the
 * host's stateLock, and a disconnect also marks the host unbound.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceBinding implements ServiceConnection {
	private ServiceHost.ServiceHostCallback owner;

	ServiceBinding(ServiceHost.ServiceHostCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		ServiceHost host = owner.hostRef.get();
		if (host == null) {
			return;
		}
		synchronized (host.stateLock) {
			// 2 = connected, 0 = idle
			host.connectionState = service != null ? 2 : 0;
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		ServiceHost host = owner.hostRef.get();
		if (host == null) {
			return;
		}
		synchronized (host.stateLock) {
			host.connectionState = 0;
			// Runs inside the lock so connectionState and the bound flag change together.
			host.setBound(false);
		}
	}

}
