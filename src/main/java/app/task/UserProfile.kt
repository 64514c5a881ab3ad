/*
 * Holds a user's profile: active team, language, week start, holiday weeks and dark mode setting.
 */
package app.task

data class UserProfile(
    val userId: String,
    val uid: String?,
    val activeTeamId: String?,
    val languageCode: String?,
    val calendarStartWeekOn: Long?,
    val calendarHolidayWeeks: List<Long>?,
    val darkModeType: String?
)
