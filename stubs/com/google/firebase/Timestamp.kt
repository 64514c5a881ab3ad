// Stand-in for Firebase's Timestamp: an instant, ordered, as the Firestore stand-in stores it.
package com.google.firebase

import java.util.Date

class Timestamp(date: Date) : Comparable<Timestamp> {
    private val millis = date.time

    fun toDate(): Date = Date(millis)

    override fun compareTo(other: Timestamp): Int = millis.compareTo(other.millis)
}
