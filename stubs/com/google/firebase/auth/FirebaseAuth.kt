// Stand-in for Firebase Auth sign-in: the signed-in user's uid is the system property
// "firebase.uid"; without it nobody is signed in.
package com.google.firebase.auth

class FirebaseAuth {
    val currentUser: FirebaseUser? get() = System.getProperty("firebase.uid")?.let { FirebaseUser(it) }
}

class FirebaseUser(val uid: String)
