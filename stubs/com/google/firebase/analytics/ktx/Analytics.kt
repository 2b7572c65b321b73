// Stand-in for Firebase Analytics' Kotlin extension; it records nothing.
package com.google.firebase.analytics.ktx

import com.google.firebase.ktx.Firebase

object FirebaseAnalytics

val Firebase.analytics: FirebaseAnalytics
  get() = FirebaseAnalytics
