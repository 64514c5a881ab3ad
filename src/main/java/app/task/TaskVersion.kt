package app.task

/** A tag: its id and colour number. */
data class TaskVersion(val id: String, val colorNumber: Long?)
