package app.task

import java.util.Date

/**
 * A shift type: the owner's uid, the shift type number, the shift's times, its colour number and
 * whether it lasts all day.
 */
data class TaskSummary(
    val id: String,
    val uid: String?,
    val name: String?,
    val type: Long?,
    val startDate: Date?,
    val endDate: Date?,
    val colorNumber: Long?,
    val isAllDay: Boolean?
)
