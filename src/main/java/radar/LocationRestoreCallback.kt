/*
 * A map-ready callback that moves the camera to fixed bounds; BoundsSaveCallback extends it to
 * also save those bounds.
 */
package radar

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLngBounds
import xyz.draletra.raindar.Raindar

/**
 * Moves the camera to the given bounds.
 */
open class LocationRestoreCallback(protected val raindar: Raindar, protected val bounds: LatLngBounds) : OnMapReadyCallback {
  override fun onMapReady(googleMap: GoogleMap) {
    // Padding 0 lets the bounds reach the map view's edges along at least one axis.
    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0))
  }
}
