package app.task

data class UserProfile(
    val userId: String,
    val auth: String?,
    val activeGroupId: String?,
    val languageCode: String?,
    val calendarStartWeekOn: Long?,
    val calendarHolidayWeeks: List<Long>?,
    val darkModeType: String?
)
