package radar

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import xyz.draletra.raindar.Raindar

/**
 * Moves the camera to bounds around the newest last known location, or around
 * Raindar.DEFAULT_LOCATION when there is none. Queued only once fine location is granted.
 */
class LocationRequestCallback(private val raindar: Raindar) : OnMapReadyCallback {
  override fun onMapReady(googleMap: GoogleMap) {
    val locationManager = raindar.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = locationManager.getProviders(true)
      .mapNotNull { locationManager.getLastKnownLocation(it) }
      .maxByOrNull { it.time }
    val latLng = location?.let { LatLng(it.latitude, it.longitude) } ?: Raindar.DEFAULT_LOCATION
    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(raindar.boundsAround(latLng, raindar.boundsSize), 0))
  }
}
