// Stand-in for the Google Maps SDK (which needs Google Play services on a device): only the
// members the app calls. It keeps the camera (target and zoom) and computes the visible region
// from it and the view size in Web Mercator; overlays and markers are kept as objects and nothing
// is drawn.
package com.google.android.gms.maps

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

fun interface OnMapReadyCallback {
  fun onMapReady(googleMap: GoogleMap)
}

class GoogleMap internal constructor(private val view: View) {
  fun interface OnCameraIdleListener {
    fun onCameraIdle()
  }

  internal var target = LatLng(0.0, 0.0)
  internal var zoom = 2f
  private var cameraIdleListener: OnCameraIdleListener? = null
  val tileOverlays = ArrayList<TileOverlay>()
  val markers = ArrayList<Marker>()

  /** The view's size, or 256 pixels a side while it has not been laid out. */
  internal val width get() = view.width.takeIf { it > 0 } ?: 256
  internal val height get() = view.height.takeIf { it > 0 } ?: 256

  val projection get() = Projection(this)

  fun moveCamera(update: CameraUpdate) {
    update.apply(this)
    zoom = zoom.coerceIn(0f, 21f)
    Handler(Looper.getMainLooper()).post { cameraIdleListener?.onCameraIdle() }
  }

  fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
    cameraIdleListener = listener
  }

  fun addTileOverlay(options: TileOverlayOptions) = TileOverlay(this, options).also { tileOverlays.add(it) }

  fun addMarker(options: MarkerOptions) = Marker(this, options).also { markers.add(it) }

  internal fun worldSize() = 256.0 * 2.0.pow(zoom.toDouble())

  /** World pixel coordinates of a position at the current zoom. */
  internal fun toWorld(position: LatLng): DoubleArray {
    val sin = ln(tan(PI / 4 + Math.toRadians(position.latitude) / 2))
    return doubleArrayOf((position.longitude + 180) / 360 * worldSize(), (0.5 - sin / (2 * PI)) * worldSize())
  }

  internal fun fromWorld(x: Double, y: Double) = LatLng(
    Math.toDegrees(2 * atan(exp((0.5 - y / worldSize()) * 2 * PI)) - PI / 2),
    x / worldSize() * 360 - 180)
}

class Projection internal constructor(private val map: GoogleMap) {
  val visibleRegion: VisibleRegion
    get() {
      val (x, y) = map.toWorld(map.target)
      return VisibleRegion(LatLngBounds(map.fromWorld(x - map.width / 2.0, y + map.height / 2.0),
                                        map.fromWorld(x + map.width / 2.0, y - map.height / 2.0)))
    }

  fun toScreenLocation(position: LatLng): Point {
    val (cx, cy) = map.toWorld(map.target)
    val (x, y) = map.toWorld(position)
    return Point((x - cx + map.width / 2.0).toInt(), (y - cy + map.height / 2.0).toInt())
  }
}

class VisibleRegion(val latLngBounds: LatLngBounds)

class CameraUpdate internal constructor(internal val apply: GoogleMap.() -> Unit)

object CameraUpdateFactory {
  fun zoomIn() = CameraUpdate { zoom += 1 }

  fun zoomOut() = CameraUpdate { zoom -= 1 }

  fun scrollBy(xPixel: Float, yPixel: Float) = CameraUpdate {
    val (x, y) = toWorld(target)
    target = fromWorld(x + xPixel, y + yPixel)
  }

  /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
  fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate {
    zoom = 0f
    val southwest = toWorld(bounds.southwest)
    val northeast = toWorld(bounds.northeast)
    val spanX = northeast[0] - southwest[0]
    val spanY = southwest[1] - northeast[1]
    target = fromWorld((southwest[0] + northeast[0]) / 2, (southwest[1] + northeast[1]) / 2)
    zoom = log2(min((width - 2 * padding) / spanX, (height - 2 * padding) / spanY)).toFloat()
  }
}
