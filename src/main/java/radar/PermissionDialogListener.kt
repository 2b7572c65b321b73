package radar

import android.Manifest
import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import xyz.draletra.raindar.Raindar

/**
 * Yes on the location rationale dialog: asks for fine location with request code 98.
 */
class PermissionDialogListener(private val raindar: Raindar) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
    ActivityCompat.requestPermissions(raindar, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 98)
  }
}

/** No on the location rationale dialog: nothing is asked. */
object NoopClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {}
}
