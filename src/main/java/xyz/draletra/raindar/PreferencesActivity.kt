/*
 * A settings activity that shows one preference fragment, filled from the preferences XML
 * resource, in its content area.
 */
package xyz.draletra.raindar

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Settings screen: the remember-location switch and the radar provider's base address.
 */
class PreferencesActivity : AppCompatActivity() {
  class PreferencesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      setPreferencesFromResource(R.xml.preferences, rootKey)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // After recreation the fragment manager restores the fragment itself, so adding one here would
    // replace the restored fragment.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().replace(android.R.id.content, PreferencesFragment()).commit()
    }
  }
}
