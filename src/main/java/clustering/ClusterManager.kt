package clustering

import android.graphics.Point
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.hypot

/** An item the cluster manager places: its position and the markers it shows when alone. */
interface ClusterItem {
  val position: LatLng

  fun markerOptions(): List<MarkerOptions>
}

/**
 * Holds items and shows them on the map. Items within distance pixels of a group's first item at
 * the map's zoom join that group; a group shows one marker with its size, an item alone its own.
 */
class ClusterManager<T : ClusterItem>(private val map: GoogleMap, private val distance: Int) {
  val algorithm = Algorithm<T>()
  private val markers = ArrayList<Marker>()

  fun cluster() {
    markers.forEach { it.remove() }
    markers.clear()
    val projection = map.projection
    val groups = LinkedHashMap<Point, MutableList<T>>()
    for (item in algorithm.getItems()) {
      val point = projection.toScreenLocation(item.position)
      val first = groups.keys.find { hypot((it.x - point.x).toDouble(), (it.y - point.y).toDouble()) <= distance }
      groups.getOrPut(first ?: point) { ArrayList() }.add(item)
    }
    for (group in groups.values) {
      val options = group.singleOrNull()?.markerOptions() ?: listOf(MarkerOptions()
        .position(LatLng(group.map { it.position.latitude }.average(), group.map { it.position.longitude }.average()))
        .title(group.size.toString()))
      options.mapTo(markers) { map.addMarker(it) }
    }
  }
}

/** The items, behind a lock that callers hold around changes to the delegate. */
class Algorithm<T> {
  private val lock = ReentrantLock()
  val delegate = ItemStore<T>()

  fun lock() = lock.lock()

  fun unlock() = lock.unlock()

  fun getItems(): List<T> = lock.withLock { delegate.items.toList() }
}

class ItemStore<T> {
  internal val items = LinkedHashSet<T>()

  fun addItem(item: T) {
    items.add(item)
  }

  /** Replaces the held item equal to item; false when none was held. */
  fun updateItem(item: T) = items.remove(item) && items.add(item)

  fun removeItems(items: Collection<T>) {
    this.items.removeAll(items.toSet())
  }
}
