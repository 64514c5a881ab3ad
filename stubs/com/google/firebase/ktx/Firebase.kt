// Stand-in for Firebase's Kotlin entry point, which the auth and firestore stand-ins extend.
package com.google.firebase.ktx

object Firebase
