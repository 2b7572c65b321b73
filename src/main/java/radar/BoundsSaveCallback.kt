package radar

import androidx.preference.PreferenceManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import xyz.draletra.raindar.R
import xyz.draletra.raindar.Raindar

/**
 * Moves the camera to the remembered bounds and saves them.
 */
class BoundsSaveCallback(raindar: Raindar, bounds: LatLngBounds) : LocationRestoreCallback(raindar, bounds) {
  override fun onMapReady(googleMap: GoogleMap) {
    super.onMapReady(googleMap)
    saveBounds(raindar, bounds)
  }
}

/** Saves bounds as the remembered location, in the JSON form Raindar.rememberLocation reads. */
fun saveBounds(raindar: Raindar, bounds: LatLngBounds) {
  PreferenceManager.getDefaultSharedPreferences(raindar).edit()
    .putString(raindar.getString(R.string.preference_saved_location_latlng), Gson().toJson(bounds))
    .apply()
}
