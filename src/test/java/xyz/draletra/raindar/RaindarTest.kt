/*
 * Robolectric tests that drive the Raindar activity through its lifecycle, keys, permission
 * answers and handler messages. A fresh temporary folder is set as the provider's base address, so
 * JSON files written into it are what TileLoader and MonitorThread fetch. Every launch goes
 * through launch(), which records the controller so stop() can cancel its timer and tear it down.
 * Loaders fetch on their own threads and post to the main looper, so tests poll with until(), and
 * idle() runs the posted messages.
 */
package xyz.draletra.raindar

import android.Manifest
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.UrlTileProvider
import com.google.gson.Gson
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import radar.StormTrack
import radar.StormTrack.Type

@RunWith(RobolectricTestRunner::class)
class RaindarTest {
  /**
   * A getter, so each use gets the application Robolectric set up for the running test.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  private val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)
  /**
   * Each controller built by launch(), kept so stop() can tear it down.
   */
  private val started = ArrayList<ActivityController<Raindar>>()
  private lateinit var provider: File

  @Before
  fun provider() {
    // File.toURI ends a directory's URI with a slash, so URL(base, document) in providerUrl
    // resolves inside this folder.
    provider = Files.createTempDirectory("provider").toFile()
    // commit writes synchronously, so the address is stored before any activity reads it.
    preferences.edit().putString(app.getString(R.string.preference_provider_url_key), provider.toURI().toString()).commit()
  }

  @After
  fun stop() {
    // The timer is cancelled first so no tick task keeps posting while the activity is paused,
    // stopped and destroyed.
    started.forEach { it.get().timer.cancel(); it.pause().stop().destroy() }
  }

  /**
   * setup takes the activity to resumed; idle then runs whatever was posted to the main looper
   * meanwhile.
   */
  private fun launch() = Robolectric.buildActivity(Raindar::class.java).setup().also { started.add(it); idle() }

  private fun start() = launch().get()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Polls up to 250 times, 20 ms apart, about five seconds in all, then fails. With idling false
   * the main looper is left untouched, so a caller can catch a message before it runs.
   */
  private fun until(idling: Boolean = true, condition: () -> Boolean) {
    repeat(250) {
      if (idling) idle()
      if (condition()) return
      Thread.sleep(20)
    }
    fail("timed out")
  }

  /** Cancels the animation tick; a tick already running posts its message before idle runs it. */
  private fun stopTicks(raindar: Raindar) {
    raindar.timer.cancel()
    Thread.sleep(50)
    idle()
  }

  private fun write(document: String, json: String) = File(provider, document).writeText(json)

  /**
   * Writes frames.json as a list of time/source objects, the shape TileLoader's Frame parses.
   */
  private fun frames(vararg frames: Pair<Long, String>) =
    write("frames.json", Gson().toJson(frames.map { mapOf("time" to it.first, "source" to it.second) }))

  private fun bounds(raindar: Raindar) = raindar.googleMap.projection.visibleRegion.latLngBounds

  /**
   * Projects position to screen pixels and requires it within one pixel of the map view's centre.
   */
  private fun assertCentred(raindar: Raindar, position: LatLng) {
    val point = raindar.googleMap.projection.toScreenLocation(position)
    val view = raindar.mapFragment.requireView()
    assertEquals(view.width / 2.0, point.x.toDouble(), 1.0)
    assertEquals(view.height / 2.0, point.y.toDouble(), 1.0)
  }

  @Test
  fun screenOpensAndAsksForLocationOnce() {
    val raindar = start()
    assertNotNull(raindar.findViewById<View>(R.id.snackBarView))
    assertTrue(raindar.toggleButton.isChecked)
    val menu = PopupMenu(raindar, raindar.toggleButton).menu
    assertTrue(raindar.onCreateOptionsMenu(menu))
    assertNotNull(menu.findItem(R.id.settings))
    // The first launch asks for fine location with request code 98.
    val request = shadowOf(raindar).lastRequestedPermission
    assertEquals(98, request.requestCode)
    assertFalse(raindar.checkLocationPermission())
    // The same request object is still the last one, so checkLocationPermission returned false
    // without asking again.
    assertSame(request, shadowOf(raindar).lastRequestedPermission)

    // With a rationale due, a new launch shows a dialog instead of asking, and its positive button
    // then asks with code 98.
    shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
    val second = start()
    assertNull(shadowOf(second).lastRequestedPermission)
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
    assertEquals(98, shadowOf(second).lastRequestedPermission.requestCode)
  }

  @Test
  fun settingsSwitchWritesRememberLocation() {
    val raindar = start()
    assertTrue(shadowOf(raindar).clickMenuItem(R.id.settings))
    val intent = shadowOf(raindar).nextStartedActivity
    assertEquals(PreferencesActivity::class.java.name, intent.component!!.className)
    // The settings screen is built from the very intent the menu item started.
    val settings = Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
    val key = app.getString(R.string.preference_remember_location_key)
    val fragment = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
    // The stored value starts out false, so one click turns the switch on and writes true.
    fragment.findPreference<SwitchPreferenceCompat>(key)!!.performClick()
    assertTrue(preferences.getBoolean(key, false))
  }

  @Test
  fun permissionAnswerSetsUpMapAndChoosesLocation() {
    val raindar = start()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.0; longitude = -75.0; time = 1 }
    shadowOf(raindar.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    // Cleared so the assertion below shows that the granted answer ran the map set-up, which
    // creates MarkerIcons.
    raindar.markerIcons = null
    raindar.onRequestPermissionsResult(98, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
    idle()
    assertNotNull(raindar.markerIcons)
    // The only last known location, 40, -75, becomes the camera's centre.
    assertCentred(raindar, LatLng(40.0, -75.0))

    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val toasts = ShadowToast.shownToastCount()
    // A denied answer shows exactly one new toast, with the no-location text.
    raindar.onRequestPermissionsResult(98, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(toasts + 1, ShadowToast.shownToastCount())
    assertEquals(app.getString(R.string.toast_no_location), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun loadersRunOnlyWhileResumed() {
    val controller = launch()
    val raindar = controller.get()
    val loaders = listOf(raindar.tileLoader!!, raindar.monitorThread!!)
    assertEquals(listOf("xyz.draletra.raindar.map_view_drawer_thread", "xyz.draletra.raindar.map_view_monitor_thread"), loaders.map { it.name })
    assertTrue(loaders.all { it.isAlive })
    assertNotNull(bounds(raindar))
    controller.pause()
    // Pausing must end both threads; join gives each one up to 2 s.
    loaders.forEach { it.join(2000) }
    assertTrue(loaders.none { it.isAlive })
    controller.resume()
    idle()
    // A new TileLoader object, since a Java thread can be started only once.
    assertNotSame(loaders[0], raindar.tileLoader)
    assertTrue(raindar.tileLoader!!.isAlive && raindar.monitorThread!!.isAlive)
  }

  @Test
  fun televisionSkipsMapSetUpYetTakesKeys() {
    // In television mode MapInitCallback does not run, so markerIcons stays null, yet keys still
    // move the camera.
    shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    val raindar = start()
    assertNull(raindar.markerIcons)
    val before = bounds(raindar)
    assertTrue(raindar.onKeyDown(KeyEvent.KEYCODE_PLUS, null))
    assertNotEquals(before, bounds(raindar))
  }

  @Test
  fun remembersLocationWhileTheSettingIsOn() {
    val saved = app.getString(R.string.preference_saved_location_latlng)
    val remembered = LatLngBounds(LatLng(10.0, 20.0), LatLng(12.0, 22.0))
    // Bounds stored as Gson JSON, the same form saveBounds writes.
    preferences.edit().putBoolean(app.getString(R.string.preference_remember_location_key), true)
      .putString(saved, Gson().toJson(remembered)).commit()
    val raindar = start()
    assertEquals(app.getString(R.string.toast_remember_location), ShadowToast.getTextOfLatestToast())
    val shown = bounds(raindar)
    // Longitude is fitted exactly while latitude only has to be covered, as the camera fits the
    // bounds to the view's shape.
    assertTrue(shown.southwest.latitude <= 10.0 && shown.northeast.latitude >= 12.0)
    assertEquals(20.0, shown.southwest.longitude, 1e-6)
    assertEquals(22.0, shown.northeast.longitude, 1e-6)

    // The pan ends in a camera idle whose listener saves the visible bounds while the setting is
    // on; idle delivers it.
    raindar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null)
    idle()
    val moved = Gson().fromJson(preferences.getString(saved, ""), LatLngBounds::class.java)
    assertEquals(bounds(raindar), moved)
    // A new launch restores the saved bounds, so the map centres on their midpoint.
    assertCentred(start(), LatLng(moved.southwest.latitude / 2 + moved.northeast.latitude / 2, moved.southwest.longitude / 2 + moved.northeast.longitude / 2))

    // Saved values without usable bounds make the launch fall back to DEFAULT_LOCATION.
    for (value in listOf("", "{}")) {
      preferences.edit().putString(saved, value).commit()
      assertCentred(start(), Raindar.DEFAULT_LOCATION)
    }
  }

  @Test
  fun visibleBoundsSurviveRecreation() {
    val controller = launch()
    controller.get().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null)
    val before = bounds(controller.get())
    // recreate saves instance state and builds a new activity from it.
    controller.recreate()
    idle()
    val after = bounds(controller.get())
    assertEquals(before.southwest.latitude, after.southwest.latitude, 1e-6)
    assertEquals(before.northeast.longitude, after.northeast.longitude, 1e-6)
    // Saved again before the restored map arrives, the screen keeps the bounds it was given.
    val state = Bundle().also { controller.saveInstanceState(it) }
    // There is no idle here, so the activity saves its state again while work posted during
    // start-up is still pending.
    val early = Robolectric.buildActivity(Raindar::class.java).create(state).start().restoreInstanceState(state).resume().also { started.add(it) }
    val again = Bundle().also { early.pause().stop().saveInstanceState(it).restart().resume() }
    // A third launch from that second saved state must still show the bounds from before.
    val last = Robolectric.buildActivity(Raindar::class.java).setup(again).also { started.add(it); idle() }
    assertEquals(after, bounds(last.get()))
  }

  @Test
  fun keysZoomAndPan() {
    val raindar = start()
    fun span() = bounds(raindar).run { northeast.longitude - southwest.longitude }
    // Twice the real centre, since the corners are summed without halving; only the sign of the
    // change is used, so the factor does not matter.
    fun centre() = bounds(raindar).run { LatLng(southwest.latitude + northeast.latitude, southwest.longitude + northeast.longitude) }
    mapOf(KeyEvent.KEYCODE_PLUS to 0.5, KeyEvent.KEYCODE_MINUS to 2.0, KeyEvent.KEYCODE_MEDIA_NEXT to 0.5,
          KeyEvent.KEYCODE_MEDIA_PREVIOUS to 2.0, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to 0.5, KeyEvent.KEYCODE_MEDIA_REWIND to 2.0)
      .forEach { (key, factor) ->
        val before = span()
        assertTrue(raindar.onKeyDown(key, null))
        // For example, a span of 20° followed by plus must become 10° within 1e-6, as one zoom
        // step halves the span and minus doubles it.
        assertEquals("key $key", before * factor, span(), 1e-6)
      }
    mapOf(KeyEvent.KEYCODE_DPAD_UP to LatLng(1.0, 0.0), KeyEvent.KEYCODE_DPAD_DOWN to LatLng(-1.0, 0.0),
          KeyEvent.KEYCODE_DPAD_LEFT to LatLng(0.0, -1.0), KeyEvent.KEYCODE_DPAD_RIGHT to LatLng(0.0, 1.0))
      .forEach { (key, direction) ->
        val before = centre()
        assertTrue(raindar.onKeyDown(key, null))
        // Signum of each coordinate's change: right must raise longitude while latitude stays
        // exactly equal, giving 0.
        assertEquals("key $key", direction, centre().run { LatLng(Math.signum(latitude - before.latitude), Math.signum(longitude - before.longitude)) })
      }
    val before = bounds(raindar)
    // An unhandled key returns false and leaves the camera as it was.
    assertFalse(raindar.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    assertEquals(before, bounds(raindar))
  }

  @Test
  fun framesAreMergedIntoOverlays() {
    frames(100L to "a", 200L to "b", 300L to "x")
    val raindar = start()
    // Each of the three frames gets its own overlay on the map.
    until { raindar.frames.size == 3 }
    assertEquals(3, raindar.googleMap.tileOverlays.size)
    val kept = raindar.frames[100]!!.tileOverlay
    val changed = raindar.frames[200]!!.tileOverlay
    val dropped = raindar.frames[300]!!.tileOverlay

    // Stops ticks so only the loader's messages reach the looper.
    stopTicks(raindar)
    frames(100L to "a", 200L to "c", 400L to "d")
    raindar.tileLoader!!.update()
    // Waits, without running anything, for the loader's first message, 2, which shows the progress
    // bar before the frames arrive.
    until(idling = false) { !shadowOf(Looper.getMainLooper()).isIdle }
    shadowOf(Looper.getMainLooper()).runOneTask()
    assertEquals(View.VISIBLE, raindar.progressBarView.visibility)
    until { 400L in raindar.frames }
    // Message 1, sent after the frames, hides the progress bar again.
    assertEquals(View.INVISIBLE, raindar.progressBarView.visibility)
    // Frames are merged by time: 100 keeps source a and its overlay, 200 changed to c and gets a
    // new overlay, 300 is gone from the map, and 400 is added.
    assertEquals(setOf(100L, 200L, 400L), raindar.frames.keys)
    assertSame(kept, raindar.frames[100]!!.tileOverlay)
    assertNotSame(changed, raindar.frames[200]!!.tileOverlay)
    assertEquals(raindar.frames.values.map { it.tileOverlay }.toSet(), raindar.googleMap.tileOverlays.toSet())
    assertFalse(dropped in raindar.googleMap.tileOverlays)
    val tiles = raindar.frames[200]!!.tileOverlayOptions.tileProvider as UrlTileProvider
    // Source c, zoom 5, x 3 and y 4 give base/c/5/3/4.png, as FrameTileProvider builds
    // source/zoom/x/y.png.
    assertEquals(URL(provider.toURI().toURL(), "c/5/3/4.png"), tiles.getTileUrl(3, 4, 5))

    write("frames.json", "[]")
    raindar.tileLoader!!.update()
    until { raindar.providerDown }
    // One empty fetch only marks the provider down; the next empty fetch shows the snackbar.
    assertFalse(raindar.snackbarShown)
    raindar.tileLoader!!.update()
    until { raindar.snackbarShown }
    // Empty lists leave the earlier frames in place.
    assertEquals(3, raindar.frames.size)
    val text = raindar.findViewById<TextView>(R.id.snackbar_text)
    assertEquals(app.getString(R.string.snackbar_radar_imagery_provider_down_text), text.text)
    raindar.findViewById<View>(R.id.snackbar_action).performClick()
    // idleFor advances the looper clock two seconds, so the delayed dismissal finishes and the
    // snackbar's views are gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertNull(raindar.findViewById<View>(R.id.snackbar_text))
  }

  @Test
  fun ticksAnimateFramesInTimeOrder() {
    // Written out of order, so the ticks must follow time order, not list order.
    frames(300L to "c", 100L to "a", 200L to "b")
    val raindar = start()
    until { raindar.frames.size == 3 }
    stopTicks(raindar)
    // Starting from key 0, the next tick shows the earliest frame.
    raindar.lastFrameKey = 0L
    fun tick() {
      raindar.handler.sendEmptyMessage(5)
      idle()
    }
    // After the latest frame, one tick sets the key back to 0, and the next starts again at 100.
    for (shown in listOf(100L, 200L, 300L, 0L, 100L)) {
      tick()
      assertEquals(shown, raindar.lastFrameKey)
      if (shown == 0L) continue
      raindar.frames.forEach { (key, frame) ->
        assertEquals(if (key == shown) raindar.overlayTransparency else 1f, frame.tileOverlay!!.getTransparency())
      }
      // For example, key 100 is shown as Date(100000), the seconds turned to milliseconds.
      assertEquals(Raindar.TIMESTAMP_FORMAT.format(Date(shown * 1000)), raindar.timestampField.text.toString())
    }
    // Unchecking stops the animation, so the tick leaves the key at 100; checking again lets the
    // next tick move on to 200.
    raindar.toggleButton.performClick()
    tick()
    assertEquals(100L, raindar.lastFrameKey)
    raindar.toggleButton.performClick()
    tick()
    assertEquals(200L, raindar.lastFrameKey)
  }

  @Test
  fun reloadMessageFetchesFramesAgain() {
    frames(100L to "a")
    val raindar = start()
    until { 100L in raindar.frames }
    frames(100L to "a", 200L to "b")
    // Message 7, the one MonitorThread sends every fifth round, makes the tile loader fetch the
    // list again.
    raindar.handler.sendEmptyMessage(7)
    until { 200L in raindar.frames }
  }

  @Test
  fun stormsGetIconsAndClusters() {
    // Expires an hour from now, so these storms are still current when they arrive.
    val expires = System.currentTimeMillis() / 1000 + 3600
    fun storm(id: String, type: Type, latitude: Double, longitude: Double, expires: Long) =
      StormTrack(id, type, latitude, longitude, 90f, expires)
    val first = listOf(storm("H", Type.HAIL, 41.5, -81.7, expires), storm("O", Type.OTHER, 41.6, -81.6, expires),
                       storm("M", Type.MESOCYCLONE, 10.0, 10.0, expires), storm("T", Type.TORNADO, -30.0, 100.0, expires))
    write("storms.json", Gson().toJson(first))
    val raindar = start()
    until { raindar.clusterManager.algorithm.getItems().size == 4 }
    val icons = raindar.markerIcons!!
    val items = raindar.clusterManager.algorithm.getItems().associateBy { it.id }
    assertSame(icons.mHailMarker, items["H"]!!.markerIcon)
    assertSame(icons.mMesoCycloneMarker, items["M"]!!.markerIcon)
    assertSame(icons.mTornadoMarker, items["T"]!!.markerIcon)
    assertNotNull(items["O"]!!.markerIcon)
    // Every storm shares the one cached wedge icon.
    assertTrue(items.values.all { it.arcIcon === icons.mArcOverlay && it.arcIcon != null })
    // H and O lie close together: one marker with the group's size; M and T each show icon and wedge.
    assertEquals(listOf("2", "M", null, "T", null), raindar.googleMap.markers.map { it.options.title })

    val moved = storm("H", Type.HAIL, 41.55, -81.65, expires)
    val added = storm("X", Type.OTHER, 0.0, 0.0, expires)
    // M comes back with expires 1, long past, and is dropped, while O and T stay although this
    // message leaves them out.
    raindar.handler.obtainMessage(4, listOf(moved, added, storm("M", Type.MESOCYCLONE, 10.0, 10.0, 1))).sendToTarget()
    idle()
    val now = raindar.clusterManager.algorithm.getItems()
    assertEquals(setOf("H", "O", "T", "X"), now.map { it.id }.toSet())
    // updateItem replaces the item equal by id with the new object, which then gets the hail icon.
    assertSame(moved, now.single { it.id == "H" })
    assertSame(icons.mHailMarker, moved.markerIcon)
    // X is of type OTHER like O, yet gets a different icon object.
    assertNotSame(items["O"]!!.markerIcon, added.markerIcon)
    // Zoomed in far enough, each camera move re-clusters and H and O show apart.
    repeat(9) { raindar.onKeyDown(KeyEvent.KEYCODE_PLUS, null) }
    idle()
    // mapNotNull skips the untitled wedge markers; with H and O apart, no size marker remains.
    assertEquals(setOf("H", "O", "T", "X"), raindar.googleMap.markers.mapNotNull { it.options.title }.toSet())
  }
}
