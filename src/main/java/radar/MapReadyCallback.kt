package radar

import clustering.ClusterManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import java.util.Timer
import kotlin.concurrent.timerTask
import xyz.draletra.raindar.Raindar

/**
 * Step 0 hands the map and its cluster manager to the activity; step 1 starts the loaders and
 * the animation tick (message 5, twice a second) on a fresh timer.
 */
class MapReadyCallback(private val raindar: Raindar, private val step: Int) : OnMapReadyCallback {
  override fun onMapReady(googleMap: GoogleMap) {
    when (step) {
      0 -> {
        raindar.googleMap = googleMap
        // The manager is kept across resumes, so its markers are not left on the map.
        raindar.clusterManager = runCatching { raindar.clusterManager }
          .getOrElse { ClusterManager(googleMap, (64 * raindar.density).toInt()) }
      }
      1 -> {
        raindar.tileLoader = TileLoader(raindar).apply { start() }
        raindar.monitorThread = MonitorThread(raindar).apply { start() }
        raindar.timer.cancel()
        raindar.timer = Timer(true)
        raindar.timer.schedule(timerTask { raindar.handler.sendEmptyMessage(5) }, 0, 500)
      }
    }
  }
}
