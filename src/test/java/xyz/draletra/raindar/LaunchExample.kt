package xyz.draletra.raindar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * Not a test, and left out of the default run by its name: starts Raindar against the provider
 * given with -Dprovider=URL, runs it a few seconds and prints what the screen shows. Under native
 * graphics (-Drobolectric.graphicsMode=NATIVE, x86_64 only) it also writes target/raindar.png.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  @Test
  fun launch() {
    val app = RuntimeEnvironment.getApplication()
    PreferenceManager.getDefaultSharedPreferences(app).edit()
      .putString(app.getString(R.string.preference_provider_url_key), System.getProperty("provider")).commit()
    val raindar = Robolectric.buildActivity(Raindar::class.java).setup().get()
    repeat(40) {
      Thread.sleep(100)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    println("time: ${raindar.timestampField.text}")
    println("frames: ${raindar.frames.mapValues { it.value.source }}")
    println("storms: ${raindar.clusterManager.algorithm.getItems().map { "${it.id} ${it.type}" }}")
    println("markers: ${raindar.googleMap.markers.map { it.options.title }}")
    println("snackbar: ${raindar.findViewById<TextView>(R.id.snackbar_text)?.text}")
    if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
      val view = raindar.window.decorView
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      File("target/raindar.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
  }
}
