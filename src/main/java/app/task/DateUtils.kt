package app.task

import java.util.Calendar
import java.util.Date

/** Calendar helpers for RecurrenceRules, all in the default time zone. */
object DateUtils {
    fun getDayOfMonth(date: Date): Int =
        Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH)

    /** The last day of date's month, at date's time of day. */
    fun getEndOfMonth(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        return cal.time
    }

    /**
     * The -bySetPos-th weekDayValue counted back from the end of firstDayOfMonth's month (-1 the
     * last), at firstDayOfMonth's time of day. weekDayValue is 1 = Sunday to 6 = Friday, 0 =
     * Saturday.
     */
    fun getPositionDate(bySetPos: Int, firstDayOfMonth: Date, weekDayValue: Int): Date {
        val cal = Calendar.getInstance()
        cal.time = getEndOfMonth(firstDayOfMonth)
        while (cal.get(Calendar.DAY_OF_WEEK) % 7 != weekDayValue) {
            cal.add(Calendar.DAY_OF_MONTH, -1)
        }
        cal.add(Calendar.DAY_OF_MONTH, (bySetPos + 1) * 7)
        return cal.time
    }
}
