package radar

import android.util.Log
import com.google.gson.Gson
import xyz.draletra.raindar.Raindar

/**
 * Fetches the storm cells (storms.json) every minute and posts them to the activity; every fifth
 * round it also has the radar tiles reloaded. A failed fetch posts nothing.
 */
class MonitorThread(raindar: Raindar) : ProviderThread(raindar, "xyz.draletra.raindar.map_view_monitor_thread", 60_000L) {
  private var rounds = 0

  override fun round() {
    try {
      val storms = Gson().fromJson(providerUrl("storms.json").readText(), Array<StormTrack>::class.java)
      raindar.handler.obtainMessage(4, storms.toList()).sendToTarget()
    } catch (e: Exception) {
      Log.w(Raindar.TAG, "Storm cells not fetched", e)
    }
    if (++rounds % 5 == 0) {
      raindar.handler.sendEmptyMessage(7)
    }
  }
}
