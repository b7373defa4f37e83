/*
 * Forwards each location fix to the native engine as a latitude/longitude pair through
 * VireJNI.locationSensor; provider and status callbacks are left empty.
 */
package app.core;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.gartalin.engine.VireJNI;

public final class LocationReporter implements LocationListener {
   @Override
   public final void onLocationChanged(Location location) {
      double latitude = location.getLatitude();
      double longitude = location.getLongitude();
      // Only the coordinates are passed on; accuracy, altitude and time of the fix are not used.
      VireJNI.locationSensor(latitude, longitude);
   }

   @Override
   public final void onProviderDisabled(String provider) {
   }

   @Override
   public final void onProviderEnabled(String provider) {
   }

   @Override
   public final void onStatusChanged(String provider, int status, Bundle extras) {
   }
}
