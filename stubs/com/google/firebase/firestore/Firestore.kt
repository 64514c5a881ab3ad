// Stand-in for Firebase Firestore: one in-memory store for the process, seeded from the JSON file
// that the system property "firestore.data" names ({"document/path": {fields}}; strings that are
// ISO-8601 instants are timestamps, integers are stored as Long). It is read again when the
// property names another file. Queries filter, order and limit as Firestore does.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.Date

class FirebaseFirestore private constructor(private val docs: MutableMap<String, MutableMap<String, Any?>>) {
    fun collection(path: String) = CollectionReference(this, path)

    internal fun document(path: String): Map<String, Any?>? = synchronized(this) { docs[path]?.toMap() }

    internal fun children(path: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        docs.filterKeys { it.substringBeforeLast('/') == path }
            .map { (key, fields) -> key.substringAfterLast('/') to fields.toMap() }
    }

    internal fun update(path: String, field: String, value: Any?): Boolean = synchronized(this) {
        val doc = docs[path] ?: return false
        doc[field] = stored(value)
        true
    }

    companion object {
        private var source: String? = null
        private var instance: FirebaseFirestore? = null

        @Synchronized
        fun getInstance(): FirebaseFirestore {
            val file = System.getProperty("firestore.data")
            if (instance == null || file != source) {
                source = file
                val json = if (file == null) JSONObject() else JSONObject(File(file).readText())
                @Suppress("UNCHECKED_CAST")
                instance = FirebaseFirestore(json.keys().asSequence().associateWithTo(mutableMapOf()) {
                    (stored(json.getJSONObject(it)) as Map<String, Any?>).toMutableMap()
                })
            }
            return instance!!
        }

        private val INSTANT = Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?Z")

        /** A value as Firestore keeps it: JSON read into maps and lists, Long integers, Timestamps. */
        private fun stored(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { stored(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { stored(value.get(it)) }
            is String -> if (INSTANT.matches(value)) Timestamp(Date.from(Instant.parse(value))) else value
            is Int -> value.toLong()
            else -> value
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = listOf(),
    private val orders: List<Pair<String, Direction>> = listOf(),
    private val max: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(db, path, filters + test, orders, max)

    fun whereEqualTo(field: String, value: Any?) = where { field in it && same(it[field], value) }

    fun whereIn(field: String, values: List<Any?>) = where { doc -> field in doc && values.any { same(doc[field], it) } }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where { (order(it[field], value) ?: -1) >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any) = where { (order(it[field], value) ?: 1) <= 0 }

    /**
     * Drops documents whose field holds null as well as those lacking it; Firestore drops only the
     * missing ones and sorts null values first.
     */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, path, filters + { doc: Map<String, Any?> -> doc[field] != null }, orders + (field to direction), max)

    fun limit(limit: Long) = Query(db, path, filters, orders, limit)

    fun get(): Task<QuerySnapshot> {
        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            orders.asSequence().map { (field, direction) ->
                val c = order(a.second[field], b.second[field]) ?: 0
                if (direction == Direction.DESCENDING) -c else c
            }.firstOrNull { it != 0 } ?: 0
        }
        // Ties, and queries with no orderBy, keep the store's map order, whereas Firestore breaks
        // them by document id.
        val found = db.children(path).filter { (_, data) -> filters.all { it(data) } }
            .sortedWith(comparator).take(minOf(max, Int.MAX_VALUE.toLong()).toInt())
        // Returns a task that is already finished, whereas Firestore's get completes
        // asynchronously.
        return Task(QuerySnapshot(found.map { (id, data) -> QueryDocumentSnapshot(id, data) }), null)
    }

    private companion object {
        fun same(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

        /** Firestore orders values of one type only: numbers by value, timestamps by time, strings. */
        @Suppress("UNCHECKED_CAST")
        fun order(a: Any?, b: Any?): Int? = when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Comparable<*> && b != null && a::class == b::class -> (a as Comparable<Any>).compareTo(b)
            else -> null
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Task(DocumentSnapshot(path.substringAfterLast('/'), db.document(path)), null)

    fun update(field: String, value: Any?): Task<Void?> =
        if (db.update(path, field, value)) Task(null, null) else Task(null, IllegalStateException("NOT_FOUND: no document $path"))
}

open class DocumentSnapshot internal constructor(val id: String, open val data: Map<String, Any?>?)

class QueryDocumentSnapshot internal constructor(id: String, override val data: Map<String, Any?>) : DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    override fun iterator() = documents.iterator()
}
