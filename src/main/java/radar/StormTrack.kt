package radar

import clustering.ClusterItem
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Date

/**
 * One storm cell as the provider lists it. Tracks with the same id are the same storm.
 */
class StormTrack(
  val id: String,
  val type: Type,
  val latitude: Double,
  val longitude: Double,
  /** Compass degrees the storm moves towards. */
  val heading: Float,
  /** Epoch seconds. */
  val expires: Long,
) : ClusterItem {
  enum class Type { OTHER, HAIL, MESOCYCLONE, TORNADO }

  @Transient
  var markerIcon: BitmapDescriptor? = null
  @Transient
  var arcIcon: BitmapDescriptor? = null

  override val position get() = LatLng(latitude, longitude)

  val expirationTime get() = Date(expires * 1000)

  /** Its icon (the default one while none is set) and, when set, its wedge turned to heading. */
  override fun markerOptions() = listOfNotNull(
    MarkerOptions().position(position).icon(markerIcon).anchor(0.5f, 0.5f).title(id),
    // The wedge points east with its centre on its left edge.
    arcIcon?.let { MarkerOptions().position(position).icon(it).anchor(0f, 0.5f).rotation(heading - 90f) })

  override fun equals(other: Any?) = other is StormTrack && other.id == id

  override fun hashCode() = id.hashCode()
}
