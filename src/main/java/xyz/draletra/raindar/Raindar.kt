/*
 * Runs the radar map screen. It sets up a Google map, picks the starting camera bounds from saved
 * preferences, saved instance state or the device location, and animates radar tile frames and
 * storm markers over the map. Results reach the UI through handler, whose MessageHandler acts on
 * message codes: 1 and 2 hide and show the progress bar, 3 reconciles the frame set, 4 replaces
 * the storms, 5 steps the animation and 7 reloads tiles. The map arrives asynchronously through
 * getMapAsync callbacks, so map-dependent steps first check googleMap.isInitialized.
 * onSaveInstanceState stores the visible bounds as JSON, and onCreate and onRestoreInstanceState
 * read them back.
 */
package xyz.draletra.raindar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.preference.PreferenceManager
import clustering.ClusterManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.safedk.android.utils.Logger
import radar.AdInitializer
import radar.BoundsSaveCallback
import radar.LocationRequestCallback
import radar.LocationRestoreCallback
import radar.MapInitCallback
import radar.MapReadyCallback
import radar.MarkerIcons
import radar.MonitorThread
import radar.NoopClickListener
import radar.PermissionDialogListener
import radar.SnackbarDismissListener
import radar.StormTrack
import radar.TileLoader
import radar.TileOverlayAndOptionsPackage
import radar.ToggleCheckedListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TreeMap

class Raindar : AppCompatActivity() {
  companion object {
    /**
     * Frame keys are seconds, so they are multiplied by 1000 before formatting as hour, minute and
     * zone, for example "3:05 EST" in timestampField.
     */
    val TIMESTAMP_FORMAT = SimpleDateFormat("h:mm z")
    val TAG: String = Raindar::class.java.name
    /**
     * Center used by boundsAround whenever no usable saved bounds exist.
     */
    var DEFAULT_LOCATION = LatLng(41.47189, -81.7338406)

    /**
     * Logs the call, then starts the activity; a null intent returns without starting anything.
     */
    @JvmStatic
    fun safedk_Activity_startActivity(activity: Activity, intent: Intent?) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
      if (intent == null) {
        return
      }
      activity.startActivity(intent)
    }
  }

  var tileLoader: TileLoader? = null
  var monitorThread: MonitorThread? = null
  /**
   * Caches the storm and arc bitmaps drawn in MessageHandler; while null, incoming storms keep
   * whatever icons they already had.
   */
  var markerIcons: MarkerIcons? = null
  /**
   * Loaded from preferences in rememberLocation; when true, saved bounds are restored instead of
   * asking for the device location.
   */
  var rememberLocation = false
  /**
   * Keeps the provider-down snackbar to at most one showing per activity instance.
   */
  var snackbarShown = false
  /**
   * Set on the first denied check, so calls from onCreate and rememberLocation produce at most one
   * dialog or permission request per instance.
   */
  var permissionRequested = false
  var screenWidth = 0
  var screenHeight = 0
  var density = 0f
  /**
   * Key of the frame now shown. 0 restarts the loop, because higherEntry(0) returns the smallest
   * positive key.
   */
  var lastFrameKey = 0L
  /**
   * Result of the previous frame update: true when it carried no frames.
   */
  var providerDown = false
  lateinit var googleMap: GoogleMap
  lateinit var clusterManager: ClusterManager<StormTrack>
  lateinit var progressBarView: ContentLoadingProgressBar
  lateinit var toggleButton: AppCompatToggleButton
  lateinit var timestampField: AppCompatTextView
  lateinit var mapFragment: SupportMapFragment
  lateinit var adInitializer: AdInitializer

  /**
   * Uses the no-argument Handler constructor, so messages run on the thread that builds the
   * activity.
   */
  val handler: Handler = MessageHandler()
  var timer = Timer()
  var animating = true
  /**
   * Side size handed to boundsAround for default and fallback bounds.
   */
  var boundsSize = 100
  /**
   * Applied only to the visible frame; every other frame is set to 1f, which hides its overlay
   * completely.
   */
  var overlayTransparency = 0.5f
  /**
   * Bounds JSON the map is being moved to, saved by onSaveInstanceState while the map isn't ready.
   */
  var pendingLatLng = ""
  /**
   * Last list received in message 4.
   */
  var storms = emptyList<StormTrack>()
  private val clusterDataMap = HashMap<ClusterManager<StormTrack>, MutableMap<String, StormTrack>>()
  /**
   * Sorted by key in seconds, so higherEntry steps forward in time during animation.
   */
  var frames = TreeMap<Long, TileOverlayAndOptionsPackage>()

  inner class MessageHandler : Handler() {
    override fun handleMessage(inputMessage: Message) {
      @Suppress("DEPRECATION")
      when {
        // Visibility is set explicitly as well as calling hide and show.
        inputMessage.what == 1 -> {
          progressBarView.hide()
          progressBarView.visibility = View.INVISIBLE
        }
        inputMessage.what == 2 -> {
          progressBarView.show()
          progressBarView.visibility = View.VISIBLE
        }
        inputMessage.what == 3 -> {
          @Suppress("UNCHECKED_CAST")
          val newFrames = inputMessage.obj as MutableMap<Long, TileOverlayAndOptionsPackage>
          when {
            // Without a ready map the frames are dropped, but the provider-down check below still
            // runs.
            this@Raindar::googleMap.isInitialized -> when {
              // An empty update leaves the current frames on the map and only affects the
              // provider-down state.
              newFrames.size > 0 -> {
                val removeList = arrayListOf<Long>()
                // Keys missing from the new set lose their overlays. They are collected in
                // removeList and deleted afterwards, so frames is not changed while its entries
                // are iterated.
                frames.entries.forEach {
                  val frame = newFrames[it.key]
                  when (frame) {
                    null -> {
                      removeList.add(it.key)
                      it.value.tileOverlay?.remove()
                    }
                    else -> {
                      // Same key but a different source: the old package object is kept, and it
                      // gets the new options and a fresh overlay.
                      if (it.value.source != frame.source) {
                        it.value.tileOverlayOptions = frame.tileOverlayOptions
                        it.value.tileOverlay?.remove()
                        it.value.tileOverlay = googleMap.addTileOverlay(it.value.tileOverlayOptions)
                      }
                    }
                  }
                }
                removeList.forEach {
                  frames.remove(it)
                }
                // Keys not yet present get an overlay and the incoming package. Example: frames
                // {100, 200} and new {200, 300} removes 100, keeps or refreshes 200 and adds 300.
                for (entry in newFrames.entries) when (frames[entry.key]) {
                  null -> {
                    entry.value.tileOverlay = googleMap.addTileOverlay(entry.value.tileOverlayOptions)
                    frames[entry.key] = entry.value
                  }
                }
              }
            }
          }
          // providerDown still holds the previous result here, so two empty updates in a row are
          // needed before the snackbar appears. With snackbarShown set, it never reappears for
          // this instance.
          if (!snackbarShown && providerDown && newFrames.size < 1) {
            val snackBar = Snackbar.make(findViewById(R.id.snackBarView), getString(R.string.snackbar_radar_imagery_provider_down_text), Snackbar.LENGTH_INDEFINITE)
            snackBar.setAction(R.string.snackbar_radar_imagery_provider_down_dismiss, SnackbarDismissListener(snackBar))
            snackBar.setActionTextColor(Color.YELLOW)
            // Lets a long provider-down message wrap to five lines instead of being cut off.
            snackBar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
            snackBar.show()
            snackbarShown = true
          }
          providerDown = newFrames.size < 1
        }
        inputMessage.what == 4 -> {
          @Suppress("UNCHECKED_CAST")
          val newStorms = inputMessage.obj as List<StormTrack>
          // Shapes are drawn once into markerIcons and reused by every later storm of the same
          // kind. Ordinals outside 1 to 3 fall back to createMarker.
          newStorms.forEach { storm ->
            markerIcons?.let {
              storm.markerIcon = when (storm.type.ordinal) {
                // Hail: green triangle
                1 -> {
                  // markerSize is half the icon side. With size 10 the bitmap is 20x20, the apex
                  // sits at (10,0) and the base runs along the bottom edge.
                  val size = it.markerSize
                  if (it.mHailMarker == null) {
                    val fill = Paint().apply { color = Color.GREEN }
                    val outline = Paint().apply { color = Color.BLACK }
                    outline.style = Paint.Style.STROKE
                    outline.strokeWidth = 2f
                    val iconSize = size * 2
                    val icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(icon)
                    // Clears the new bitmap to fully transparent before the shape is drawn.
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)
                    val path = Path()
                    val half = size.toFloat()
                    path.moveTo(half, 0f)
                    val full = iconSize.toFloat()
                    path.lineTo(full, full)
                    path.lineTo(0f, full)
                    path.lineTo(half, 0f)
                    canvas.drawPath(path, fill)
                    canvas.drawPath(path, outline)
                    it.mHailMarker = BitmapDescriptorFactory.fromBitmap(icon)
                  }
                  it.mHailMarker!!
                }
                // Mesocyclone: yellow diamond
                2 -> {
                  val size = it.markerSize
                  if (it.mMesoCycloneMarker == null) {
                    val fill = Paint().apply { color = Color.YELLOW }
                    val outline = Paint().apply { color = Color.BLACK }
                    outline.style = Paint.Style.STROKE
                    outline.isAntiAlias = true
                    val iconSize = size * 2
                    val icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(icon)
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)
                    val path = Path()
                    val half = size.toFloat()
                    // The four vertices are the midpoints of the square's sides, which gives a
                    // diamond.
                    path.moveTo(0f, half)
                    path.lineTo(half, 0f)
                    val full = 2f * half
                    path.lineTo(full, half)
                    path.lineTo(half, full)
                    path.lineTo(0f, half)
                    canvas.drawPath(path, fill)
                    canvas.drawPath(path, outline)
                    it.mMesoCycloneMarker = BitmapDescriptorFactory.fromBitmap(icon)
                  }
                  it.mMesoCycloneMarker!!
                }
                // Tornado: magenta triangle pointing down
                3 -> {
                  val size = it.markerSize
                  if (it.mTornadoMarker == null) {
                    val fill = Paint().apply { color = Color.MAGENTA }
                    val outline = Paint().apply { color = Color.BLACK }
                    outline.style = Paint.Style.STROKE
                    outline.isAntiAlias = true
                    val iconSize = size * 2
                    val icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(icon)
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)
                    val path = Path()
                    // The top edge spans the full width, and the point falls at the bottom center.
                    path.moveTo(0f, 0f)
                    path.lineTo(iconSize.toFloat(), 0f)
                    val half = size.toFloat()
                    path.lineTo(half, 2f * half)
                    path.lineTo(0f, 0f)
                    canvas.drawPath(path, fill)
                    canvas.drawPath(path, outline)
                    it.mTornadoMarker = BitmapDescriptorFactory.fromBitmap(icon)
                  }
                  it.mTornadoMarker!!
                }
                else -> it.createMarker(it.markerSize, Color.YELLOW)
              }
            }
            // One arc bitmap is shared by all storms and assigned to each one.
            markerIcons?.let {
              val size = it.arcSize
              if (it.mArcOverlay == null) {
                val outline = Paint()
                val fill = Paint()
                outline.setARGB(255, 255, 0, 0)
                outline.isAntiAlias = true
                outline.style = Paint.Style.STROKE
                fill.setARGB(150, 204, 204, 204)
                val icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(icon)
                val right = size.toFloat()
                // The outer oval spans -size..size across and -size/2..1.5*size down. That makes a
                // circle of radius size centered at the bitmap's left middle, so the -20..20
                // degree wedge fans to the right.
                val left = -right
                val halfSize = size / 2
                val top = -halfSize.toFloat()
                val bottom = (size + halfSize).toFloat()
                val third = right / 3f
                val twoThirds = 0.6666667f * right
                val outer = RectF(left, top, right, bottom)
                // The middle and inner rects shrink the radius by one and two thirds. For size 90
                // the radii are 90, 60 and 30.
                val middle = RectF(left + third, top + third, right - third, bottom - third)
                val inner = RectF(left + twoThirds, top + twoThirds, right - twoThirds, bottom - twoThirds)
                // Filled wedge with two inner arcs
                canvas.drawArc(outer, -20f, 40f, true, fill)
                canvas.drawArc(outer, -20f, 40f, true, outline)
                canvas.drawArc(inner, -20f, 40f, false, outline)
                canvas.drawArc(middle, -20f, 40f, false, outline)
                it.mArcOverlay = BitmapDescriptorFactory.fromBitmap(icon)
              }
              storm.arcIcon = it.mArcOverlay!!
            }
          }
          // Stored before refreshStorms, so storms holds the latest list even while animation is
          // off.
          storms = newStorms
          refreshStorms(newStorms)
        }
        inputMessage.what == 5 -> {
          if (animating && this@Raindar::googleMap.isInitialized) {
            // Takes the next key strictly above the current one. Past the last key it resets to 0,
            // and that tick changes nothing on screen. With keys 100, 200 and 300, the ticks show
            // 100, 200, 300, then nothing, then 100.
            val nextFrame = frames.higherEntry(lastFrameKey)
            when (nextFrame) {
              null -> lastFrameKey = 0L
              else -> {
                lastFrameKey = nextFrame.key
                nextFrame.value.tileOverlay?.setTransparency(overlayTransparency)
                timestampField.text = TIMESTAMP_FORMAT.format(Date(nextFrame.key * 1000))
                // Hides every other frame, so exactly one overlay is visible at a time.
                frames.entries.forEach {
                  if (it.key != nextFrame.key) {
                    it.value.tileOverlay?.setTransparency(1f)
                  }
                }
              }
            }
          }
        }
        inputMessage.what == 7 -> tileLoader?.reload()
      }
    }
  }

  @Suppress("MemberVisibilityCanBePrivate")
  fun refreshStorms(newStorms: List<StormTrack>) {
    if (animating && ::googleMap.isInitialized) {
      newStorms.forEach {
        val algorithm = clusterManager.algorithm
        algorithm.lock()
        val updated = try {
          algorithm.delegate.updateItem(it)
        } finally {
          algorithm.unlock()
        }
        if (!updated) {
          val addAlgorithm = clusterManager.algorithm
          addAlgorithm.lock()
          try {
            addAlgorithm.delegate.addItem(it)
          } finally {
            addAlgorithm.unlock()
          }
        }
      }
      val items = clusterManager.algorithm.getItems()
      val now = Date()
      // Storms whose time has passed are dropped from the map
      val itemsToRemove = items.filter { it.expirationTime < now }
      Log.wtf(TAG, "ITEMS TO REMOVE: ${itemsToRemove.size}")
      val algorithm = clusterManager.algorithm
      algorithm.lock()
      try {
        algorithm.delegate.removeItems(itemsToRemove)
      } finally {
        algorithm.unlock()
      }
      clusterManager.cluster()
    }
  }

  /**
   * Centers a box on location, extending size/2 times a fixed degree factor on each side. For size
   * 100, latitude moves ±0.7246 and longitude ±0.9158 degrees.
   */
  fun boundsAround(location: LatLng, size: Int) = LatLngBounds(
    LatLng(location.latitude - (size.toDouble() / 2.0 * 0.014492753623188406),
           location.longitude - (size.toDouble() / 2.0 * 0.018315018315018316)),
    LatLng(location.latitude + (size.toDouble() / 2.0 * 0.014492753623188406),
           location.longitude + (size.toDouble() / 2.0 * 0.018315018315018316))
  )

  fun setUpMap() {
    // On television mode the map is never initialized through this path.
    if ((getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
      mapFragment.getMapAsync(MapInitCallback(this))
    }
  }

  /**
   * Acts only when boot is true. With remember-location on, it loads saved bounds, falling back to
   * the default box for an empty string or missing corners. It records them in pendingLatLng so a
   * state save before the map is ready still keeps them. Otherwise the map is centered by location
   * when permission is held, or a toast explains why not.
   */
  fun rememberLocation(boot: Boolean) {
    if (boot) {
      rememberLocation = PreferenceManager
          .getDefaultSharedPreferences(this)
          .getBoolean(getString(R.string.preference_remember_location_key), false)
      when {
        rememberLocation -> {
          val preferences = PreferenceManager.getDefaultSharedPreferences(this)
          val value = preferences.getString(getString(R.string.preference_saved_location_latlng), "")
          var bounds = when (value) {
            "" -> boundsAround(DEFAULT_LOCATION, boundsSize)
            else -> Gson().fromJson(value, LatLngBounds::class.java)
          }
          // Gson can build bounds whose corner fields are null when the stored JSON lacks them.
          if (bounds.southwest == null || bounds.northeast == null) {
            bounds = boundsAround(DEFAULT_LOCATION, boundsSize)
          }
          pendingLatLng = Gson().toJson(bounds)
          mapFragment.getMapAsync(BoundsSaveCallback(this, bounds))
          Toast.makeText(this, getString(R.string.toast_remember_location), Toast.LENGTH_LONG).show()
        }
        else -> when {
          checkLocationPermission() -> mapFragment.getMapAsync(LocationRequestCallback(this))
          else -> Toast.makeText(this, getString(R.string.toast_no_location), Toast.LENGTH_LONG).show()
        }
      }
    }
  }

  /**
   * Finds a live thread by name from getAllStackTraces. No match does nothing, and any exception
   * from interrupt is swallowed.
   */
  fun interruptThread(threadName: String) {
    Thread.getAllStackTraces().keys.find { it.name == threadName }?.also {
      try { it.interrupt() } catch (e: Exception) { }
    }
  }

  /**
   * Returns true only when fine location is granted. On the first denied call per instance it
   * shows the rationale dialog or requests the permission with code 98, and it still returns
   * false.
   */
  fun checkLocationPermission(): Boolean = when {
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> {
      when {
        !permissionRequested -> {
          permissionRequested = true
          when {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ->
              AlertDialog.Builder(this)
                .setTitle(getString(R.string.permission_fine_location_title))
                .setMessage(R.string.permission_fine_location_message)
                .setPositiveButton(getString(R.string.permission_fine_location_yes_button), PermissionDialogListener(this))
                .setNegativeButton(getString(R.string.permission_fine_location_no_button), NoopClickListener)
                .create()
                .show()
            else -> ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 98)
          }
        }
      }
      false
    }
    else -> true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.raindar)
    // The analytics instance is only read here; nothing is kept.
    Firebase.analytics
    adInitializer = AdInitializer(this)
    @Suppress("DEPRECATION")
    DisplayMetrics().also {
      when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> this.display!!.getRealMetrics(it)
        else -> windowManager.defaultDisplay.getMetrics(it)
      }
      screenHeight = it.heightPixels
      screenWidth = it.widthPixels
      density = it.density
    }
    mapFragment = supportFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment
    // After mapFragment is set: a request still pending from before a restart is answered at once,
    // and the answer sets up the map.
    checkLocationPermission()
    progressBarView = findViewById(R.id.progress)
    toggleButton = findViewById(R.id.togglebutton)
    timestampField = findViewById(R.id.timestampTextView)
    toggleButton.setOnCheckedChangeListener(ToggleCheckedListener(this))
    // A fresh start, or restored state with an empty saved bounds string, goes through
    // rememberLocation. Otherwise onRestoreInstanceState positions the map.
    when (savedInstanceState) {
      null ->
        rememberLocation(boot = true)
      else ->
        when {
          savedInstanceState.getString(getString(R.string.preference_saved_location_latlng), "") == "" -> rememberLocation(boot = true)
        }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    val inflater = menuInflater
    inflater.inflate(R.menu.options, menu)
    return true
  }

  /**
   * Stops both workers, then interrupts the named threads, so any still waiting are woken.
   */
  override fun onDestroy() {
    super.onDestroy()
    adInitializer.adView.destroy()
    tileLoader?.setRunning(false)
    monitorThread?.setRunning(false)
    interruptThread("xyz.draletra.raindar.map_view_drawer_thread")
    interruptThread("xyz.draletra.raindar.map_view_monitor_thread")
  }

  /**
   * Each handled key moves the camera and then calls tileLoader.update so tiles follow the new
   * view. Arrow keys scroll by 100 pixels. Unhandled keys go to the superclass.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?) = when (keyCode) {
    KeyEvent.KEYCODE_MINUS -> {
      googleMap.moveCamera(CameraUpdateFactory.zoomOut())
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_PLUS -> {
      googleMap.moveCamera(CameraUpdateFactory.zoomIn())
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_DPAD_UP -> {
      googleMap.moveCamera(CameraUpdateFactory.scrollBy(0f, -100f))
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_DPAD_DOWN -> {
      googleMap.moveCamera(CameraUpdateFactory.scrollBy(0f, 100f))
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_DPAD_LEFT -> {
      googleMap.moveCamera(CameraUpdateFactory.scrollBy(-100f, 0f))
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_DPAD_RIGHT -> {
      googleMap.moveCamera(CameraUpdateFactory.scrollBy(100f, 0f))
      tileLoader!!.update()
      true
    }
    // Next and fast-forward zoom in; previous and rewind zoom out.
    KeyEvent.KEYCODE_MEDIA_NEXT -> {
      googleMap.moveCamera(CameraUpdateFactory.zoomIn())
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
      googleMap.moveCamera(CameraUpdateFactory.zoomOut())
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_MEDIA_REWIND -> {
      googleMap.moveCamera(CameraUpdateFactory.zoomOut())
      tileLoader!!.update()
      true
    }
    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
      googleMap.moveCamera(CameraUpdateFactory.zoomIn())
      tileLoader!!.update()
      true
    }
    else -> super.onKeyDown(keyCode, event)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
    R.id.settings -> {
      // The monitor thread is interrupted before the preferences screen opens.
      interruptThread("xyz.draletra.raindar.map_view_monitor_thread")
      val intent = Intent(this, PreferencesActivity::class.java)
      safedk_Activity_startActivity(this, intent)
      true
    }
    else -> super.onOptionsItemSelected(item)
  }

  override fun onPause() {
    super.onPause()
    tileLoader?.setRunning(false)
    monitorThread?.setRunning(false)
  }

  /**
   * Code 98 is the request made in checkLocationPermission. The map is set up and startup rerun
   * whatever grantResults holds, and rememberLocation checks the permission again.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    when {
      requestCode == 98 -> {
        setUpMap()
        rememberLocation(boot = true)
      }
      else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    // An empty saved string falls back to the default box, while pendingLatLng keeps the raw,
    // possibly empty, value.
    val value = savedInstanceState.getString(getString(R.string.preference_saved_location_latlng), "")
    val bounds = when (value) {
      "" -> boundsAround(DEFAULT_LOCATION, boundsSize)
      else -> Gson().fromJson(value, LatLngBounds::class.java)
    }
    pendingLatLng = value
    mapFragment.getMapAsync(LocationRestoreCallback(this, bounds))
  }

  /**
   * Interrupts the named threads, then queues map callbacks with arguments 0 and 1 around setUpMap
   * and refreshes the tiles.
   */
  override fun onResume() {
    super.onResume()
    interruptThread("xyz.draletra.raindar.map_view_drawer_thread")
    interruptThread("xyz.draletra.raindar.map_view_monitor_thread")
    mapFragment.getMapAsync(MapReadyCallback(this, 0))
    setUpMap()
    mapFragment.getMapAsync(MapReadyCallback(this, 1))
    tileLoader?.update()
  }

  override fun onSaveInstanceState(savedInstanceState: Bundle) {
    when {
      // Without a ready map, the bounds it is being moved to are written; the state must be
      // complete when this returns.
      !::googleMap.isInitialized -> {
        savedInstanceState.putString(getString(R.string.preference_saved_location_latlng), pendingLatLng)
        super.onSaveInstanceState(savedInstanceState)
      }
      else -> {
        // With a ready map, the visible region's bounds are serialized as JSON under the same key
        // that onCreate and onRestoreInstanceState read.
        savedInstanceState.putString(getString(R.string.preference_saved_location_latlng), Gson().toJson(googleMap.projection.visibleRegion.latLngBounds))
        super.onSaveInstanceState(savedInstanceState)
      }
    }
  }
}
