package app.task

/** A tag: taskId is the tag's id, version its colour number. */
data class TaskVersion(val taskId: String, val version: Long?)
