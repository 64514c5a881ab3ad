package app.task

import java.util.Date

/**
 * A shift type: ownerName is the owner's uid, sortOrder the shift type number, updatedTime the
 * colour number and archived whether the shift lasts all day.
 */
data class TaskSummary(
    val id: String,
    val ownerName: String?,
    val name: String?,
    val sortOrder: Long?,
    val startDate: Date?,
    val endDate: Date?,
    val updatedTime: Long?,
    val archived: Boolean?
)
