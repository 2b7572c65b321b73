package radar

import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.UrlTileProvider
import com.google.gson.Gson
import java.net.URL
import xyz.draletra.raindar.Raindar

/**
 * Fetches the radar frame list (frames.json: [{"time": epoch seconds, "source": tile folder}])
 * every few minutes and posts the frames to the activity, with the progress bar shown meanwhile.
 */
class TileLoader(raindar: Raindar) : ProviderThread(raindar, "xyz.draletra.raindar.map_view_drawer_thread", 5 * 60_000L) {
  private class Frame(val time: Long, val source: String)

  /** Has the overlays on the map fetch their tiles anew, then fetches the frame list now. */
  fun reload() {
    raindar.frames.values.forEach { it.tileOverlay?.clearTileCache() }
    update()
  }

  override fun round() {
    raindar.handler.sendEmptyMessage(2)
    raindar.handler.obtainMessage(3, fetchFrames()).sendToTarget()
    raindar.handler.sendEmptyMessage(1)
  }

  /** Frames by epoch second, starting hidden; empty when the provider fails or has none. */
  private fun fetchFrames(): MutableMap<Long, TileOverlayAndOptionsPackage> = try {
    val url = providerUrl("frames.json")
    Gson().fromJson(url.readText(), Array<Frame>::class.java).associateTo(HashMap()) {
      val provider = FrameTileProvider(URL(url, it.source).toString().trimEnd('/'))
      it.time to TileOverlayAndOptionsPackage(TileOverlayOptions().tileProvider(provider).transparency(1f))
    }
  } catch (e: Exception) {
    HashMap()
  }
}

/** Tiles of one frame, at source/zoom/x/y.png. */
class FrameTileProvider(val source: String) : UrlTileProvider(256, 256) {
  override fun getTileUrl(x: Int, y: Int, zoom: Int) = URL("$source/$zoom/$x/$y.png")
}
