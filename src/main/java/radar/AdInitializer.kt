package radar

import android.app.Activity
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

/**
 * Starts the ad SDK and holds its banner, which the activity destroys with itself.
 */
class AdInitializer(activity: Activity) {
  val adView = AdView(activity)

  init {
    MobileAds.initialize(activity)
    adView.loadAd()
  }
}
