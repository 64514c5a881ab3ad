package app.task

/** A team member: the member's uid and colour number. */
data class LabelEntry(val id: String, val uid: String?, val colorNumber: Long?)
