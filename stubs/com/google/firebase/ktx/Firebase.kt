// Stand-in for Firebase's Kotlin entry point; it records nothing.
package com.google.firebase.ktx

object Firebase
