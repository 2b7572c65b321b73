package radar

import android.widget.CompoundButton
import xyz.draletra.raindar.Raindar

/**
 * The play/pause toggle: checked means the frames are animated.
 */
class ToggleCheckedListener(private val raindar: Raindar) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
    raindar.animating = isChecked
  }
}
