/*
 * Relays Android telephony callbacks into the static state of CellularStatus. Each callback
 * computes a new value and stores it in the matching field. It calls publishStatus only when the
 * value changed, except for service-state changes, which always publish. Cell-info changes reread
 * the network type instead of using the cell list. Every override then forwards to the superclass.
 */
package app.core;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import java.util.List;

final class SignalStateWatcher extends PhoneStateListener    {
	private CellularStatus cellularStatus;
	
	SignalStateWatcher(CellularStatus cellularStatus)
	{
		super();
        this.cellularStatus = cellularStatus;
    }
	
	@Override    public final void onCellInfoChanged(List<CellInfo> cellInfo)    {
        int networkTypeId = CellularStatus.currentNetworkType(cellularStatus);
		if (networkTypeId != CellularStatus.networkTypeIndex)
		{
			CellularStatus.networkTypeIndex = networkTypeId;
			CellularStatus.publishStatus(cellularStatus);
		}
		super.onCellInfoChanged(cellInfo);
	}
	
	@Override    public final void onDataConnectionStateChanged(int state)    {

        // Out-of-range states map to 0; for example, -1 and dataStates.length both become 0. This
        // keeps the index inside the array, and the clamped value is also what the superclass
        // receives.
        int safeState = (state < 0 || state >= CellularStatus.dataStates.length) ? 0 : state;
		if (safeState != CellularStatus.dataStateIndex)
		{
			CellularStatus.dataStateIndex = safeState;
			CellularStatus.publishStatus(cellularStatus);
		}
		super.onDataConnectionStateChanged(safeState);
	}
	
	@Override    public final void onDataActivity(int direction)    {

        // Clamped against dataActivities in the same way.
        int safeDirection = (direction < 0 || direction >= CellularStatus.dataActivities.length) ? 0 : direction;
		if (safeDirection != CellularStatus.dataActivityIndex)
		{
			CellularStatus.dataActivityIndex = safeDirection;
			CellularStatus.publishStatus(cellularStatus);
		}
		super.onDataActivity(safeDirection);
	}
	
	@Override    public final void onServiceStateChanged(ServiceState state)    {
        // service state change --> notify
        CellularStatus.serviceState = state;
		CellularStatus.publishStatus(cellularStatus);
		super.onServiceStateChanged(state);
	}
	
	@Override    public final void onSignalStrengthsChanged(SignalStrength signalStrength)    {
        // update signal info
        CellularStatus.SignalInfo signalInfo = cellularStatus.collectSignal();
        // The comparison uses equals, so a new SignalInfo with the same readings does not
        // republish. The signalStrength argument itself is not read.
        if (CellularStatus.signal == null || !signalInfo.equals(CellularStatus.signal))
		{
			CellularStatus.signal = signalInfo;
			CellularStatus.publishStatus(cellularStatus);
		}
		super.onSignalStrengthsChanged(signalStrength);
	}
}
