// Stand-in for the Google Maps SDK's map fragment: its view is an empty frame, and getMapAsync
// hands the map on the main thread once the view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
  private var map: GoogleMap? = null
  private val waiting = ArrayList<OnMapReadyCallback>()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = FrameLayout(inflater.context)
    map = GoogleMap(view)
    waiting.forEach { getMapAsync(it) }
    waiting.clear()
    return view
  }

  fun getMapAsync(callback: OnMapReadyCallback) {
    val map = map
    if (map == null) {
      waiting.add(callback)
    } else {
      Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
  }
}
