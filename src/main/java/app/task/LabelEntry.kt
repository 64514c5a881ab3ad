package app.task

/** A team member: label is the member's uid, timestamp the member's colour number. */
data class LabelEntry(val id: String, val label: String?, val timestamp: Long?)
