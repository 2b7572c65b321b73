package radar

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import xyz.draletra.raindar.Raindar

/**
 * Map set-up outside television UI mode: storm icons, and after each camera move a tile update,
 * a re-cluster and, while remember-location is on, the visible bounds saved.
 */
class MapInitCallback(private val raindar: Raindar) : OnMapReadyCallback {
  override fun onMapReady(googleMap: GoogleMap) {
    raindar.markerIcons = raindar.markerIcons ?: MarkerIcons(raindar.density)
    googleMap.setOnCameraIdleListener {
      raindar.tileLoader?.update()
      raindar.clusterManager.cluster()
      if (raindar.rememberLocation) {
        saveBounds(raindar, googleMap.projection.visibleRegion.latLngBounds)
      }
    }
  }
}
