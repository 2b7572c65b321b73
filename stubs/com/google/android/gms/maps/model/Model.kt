// Stand-in for the Google Maps SDK's model classes: only the members the app calls. Overlays and
// markers are kept by their map as plain objects; nothing is drawn or fetched.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import java.net.URL

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
  fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

interface TileProvider

abstract class UrlTileProvider(val width: Int, val height: Int) : TileProvider {
  abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL?
}

class TileOverlayOptions {
  var tileProvider: TileProvider? = null
    private set
  var transparency = 0f
    private set

  fun tileProvider(provider: TileProvider) = apply { tileProvider = provider }

  fun transparency(transparency: Float) = apply { this.transparency = transparency }
}

class TileOverlay internal constructor(private val map: GoogleMap, options: TileOverlayOptions) {
  private var shownTransparency = options.transparency

  fun getTransparency() = shownTransparency

  fun setTransparency(transparency: Float) {
    shownTransparency = transparency
  }

  /** Nothing is cached here, so there is nothing to fetch anew. */
  fun clearTileCache() {}

  fun remove() {
    map.tileOverlays.remove(this)
  }
}

class MarkerOptions {
  var position: LatLng? = null
    private set
  var icon: BitmapDescriptor? = null
    private set
  var title: String? = null
    private set
  var rotation = 0f
    private set
  var anchor = Pair(0.5f, 1f)
    private set

  fun position(position: LatLng) = apply { this.position = position }

  fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }

  fun title(title: String?) = apply { this.title = title }

  fun rotation(rotation: Float) = apply { this.rotation = rotation }

  fun anchor(u: Float, v: Float) = apply { anchor = Pair(u, v) }
}

class Marker internal constructor(private val map: GoogleMap, val options: MarkerOptions) {
  fun remove() {
    map.markers.remove(this)
  }
}
