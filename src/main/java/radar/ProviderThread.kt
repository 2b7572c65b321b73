package radar

import androidx.preference.PreferenceManager
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import xyz.draletra.raindar.R
import xyz.draletra.raindar.Raindar

/**
 * A named thread that runs one round against the radar provider, then waits period milliseconds
 * or until woken, for as long as it runs. It ends when stopped or interrupted.
 */
abstract class ProviderThread(protected val raindar: Raindar, name: String, private val period: Long) : Thread(name) {
  private val lock = ReentrantLock()
  private val wakeUp = lock.newCondition()
  @Volatile
  private var running = true
  private var woken = false

  init {
    isDaemon = true
  }

  fun setRunning(running: Boolean) = lock.withLock {
    this.running = running
    wakeUp.signalAll()
  }

  /** Starts the next round now. */
  fun update() = lock.withLock {
    woken = true
    wakeUp.signalAll()
  }

  /** A document of the provider, whose base address is a setting. */
  protected fun providerUrl(document: String): URL {
    val key = raindar.getString(R.string.preference_provider_url_key)
    val base = PreferenceManager.getDefaultSharedPreferences(raindar).getString(key, null)
    return URL(URL(base ?: raindar.getString(R.string.preference_provider_url_default)), document)
  }

  protected abstract fun round()

  override fun run() {
    try {
      while (running) {
        round()
        lock.withLock {
          if (running && !woken) wakeUp.await(period, TimeUnit.MILLISECONDS)
          woken = false
        }
      }
    } catch (e: InterruptedException) {
      // Interrupted on destroy, on resume, or (the monitor) when settings open: the thread ends.
    }
  }
}
