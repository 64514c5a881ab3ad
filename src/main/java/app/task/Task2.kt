/*
 * Holds one task as an immutable record of its ids, title, status, assignees, dates and repeat
 * settings, where every nullable field may be absent.
 */
package app.task

import java.util.Date

/**
 * Equality, hashCode and copy cover all 25 fields; copy shares the same Date and List objects.
 */
data class Task2(
    val id: String,
    val type: String?,
    val title: String,
    val status: Long,
    val createdUid: String,
    val teamId: String,
    val assigneeIds: List<String>,
    val isPrivate: Boolean?,
    val repeatType: String?,
    val colorNumber: Long?,
    val dueDate: Date?,
    val startDate: Date?,
    val endDate: Date?,
    val shiftTableType: Long?,
    val recurrenceRule: String?,
    val recurrenceExceptionDates: List<Date>?,
    val tagId: String?,
    val repeatWeeks: List<Long>?,
    val repeatWeek: Long?,
    val repeatWeekNumber: Long?,
    val repeatDate: Date?,
    val repeatInterval: Long?,
    val endRepeat: Date?,
    val isAllDay: Boolean?,
    val created: Date?
)
