package radar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Storm icon sizes in pixels for the screen density, and the icons drawn once and cached.
 */
class MarkerIcons(density: Float) {
  val markerSize = (10 * density).toInt()
  val arcSize = (90 * density).toInt()
  var mHailMarker: BitmapDescriptor? = null
  var mMesoCycloneMarker: BitmapDescriptor? = null
  var mTornadoMarker: BitmapDescriptor? = null
  var mArcOverlay: BitmapDescriptor? = null

  /** A filled circle of radius size with a black outline, on a bitmap twice size. */
  fun createMarker(size: Int, color: Int): BitmapDescriptor {
    val icon = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(icon)
    val centre = size.toFloat()
    val fill = Paint().apply { this.color = color }
    val outline = Paint().apply { style = Paint.Style.STROKE }
    canvas.drawCircle(centre, centre, centre - 1, fill)
    canvas.drawCircle(centre, centre, centre - 1, outline)
    return BitmapDescriptorFactory.fromBitmap(icon)
  }
}
