// Stand-in for the Google Mobile Ads SDK: it starts nothing and never fills an ad.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

object MobileAds {
  fun initialize(context: Context) {}
}

/** A banner that stays empty: no ad is ever loaded into it. */
class AdView(context: Context) : View(context) {
  fun loadAd() {}

  fun destroy() {}
}
