package radar

import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions

/**
 * One radar frame: its overlay options and, once added to the map, its overlay.
 */
class TileOverlayAndOptionsPackage(var tileOverlayOptions: TileOverlayOptions) {
  var tileOverlay: TileOverlay? = null

  /** The tile folder of the current options, so it follows them when they are replaced. */
  val source get() = (tileOverlayOptions.tileProvider as FrameTileProvider).source
}
