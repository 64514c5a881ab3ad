/*
 * Shows a home-screen widget with the signed-in user's open to-dos and upcoming events and shift
 * entries, all read from Firestore for the user's active team. A redraw runs in a background
 * coroutine. It loads the profile and builds the month grid around today. It fetches the items due
 * in that grid and the repeating series, expands each series into single occurrences through RRULE
 * strings built here, and fetches open to-dos, members, tags and shift types. It then fills the
 * fixed rows of every widget instance. Row colours follow a precedence of task, tag, shift type
 * and assignees. Tapping a to-do's circle sends a broadcast back to this provider, which flips the
 * status in Firestore and redraws every instance.
 */
package app.rennebex

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.google.firebase.Timestamp
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import app.task.LabelEntry
import app.task.Task2
import app.task.TaskSummary
import app.task.TaskVersion
import app.task.UserProfile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no per-widget state. Each redraw reads everything again from Firestore, and the only field
 * is the log tag.
 */
class FamilylogShortWidget : AppWidgetProvider() {
    /**
     * Tag for every Log call in the class. The error paths of fetchEvents, fetchRecurrenceEvents
     * and fetchTags print to standard output instead.
     */
    val logTag = "FamilyLog"

    public override fun onEnabled(context: Context) {
    }

    public override fun onDisabled(context: Context) {
    }

    /**
     * updateAppWidget starts its work in a coroutine, so this returns before any view reaches the
     * widget host.
     */
    public override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAppWidget(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Uses the device's default locale and time zone, and neither month nor day is zero-padded.
     */
    fun formatMonthDay(date: Date): String {
        val sdf = SimpleDateFormat("M/d", Locale.getDefault())
        return sdf.format(date)
    }

    /**
     * 24-hour clock with the hour unpadded and the minute padded, so five past nine in the morning
     * prints 9:05 and a quarter past nine at night prints 21:15.
     */
    fun formatTime(date: Date): String {
        val sdf = SimpleDateFormat("H:mm", Locale.getDefault())
        return sdf.format(date)
    }

    /**
     * Shifts the instant by the zone's UTC offset less the device zone's at that moment, so the
     * Date read in the device zone shows wall-clock time in that zone. Example: 00:00 UTC with
     * "Asia/Tokyo" (+9 h) becomes 09:00 UTC on a UTC device, and stays as it is on a device in
     * Tokyo. An empty ID stands for the device zone, so the date comes back unchanged; an unknown
     * ID resolves to GMT. The offsets are taken at the given instant, so daylight-saving changes
     * are followed.
     */
    fun toTimezoneDate(date: Date, timezone: String): Date {
        // 目的のタイムゾーンを取得
        val targetTimeZone = TimeZone.getTimeZone(timezone.ifEmpty { TimeZone.getDefault().id })

        // デバイスタイムと目的のタイムゾーンのオフセットを計算
        val targetOffset = targetTimeZone.getOffset(date.time) - TimeZone.getDefault().getOffset(date.time)
        return Date(date.time + targetOffset)
    }

    /**
     * Copies a task and replaces only the arguments that are passed. expandRecurringAppointment
     * uses it to stamp out single occurrences of a series. When not passed, assigneeIds,
     * recurrenceExceptionDates and repeatWeeks get new lists made by toMutableList, so the copy
     * does not share those list objects with the original.
     */
    fun createTask(
        original: Task2,
        id: String = original.id,
        type: String? = original.type,
        title: String = original.title,
        status: Long = original.status,
        createdUid: String = original.createdUid,
        teamId: String = original.teamId,
        assigneeIds: List<String> = original.assigneeIds.toMutableList(),
        isPrivate: Boolean? = original.isPrivate,
        repeatType: String? = original.repeatType,
        colorNumber: Long? = original.colorNumber,
        dueDate: Date? = original.dueDate,
        startDate: Date? = original.startDate,
        endDate: Date? = original.endDate,
        shiftTableType: Long? = original.shiftTableType,
        recurrenceRule: String? = original.recurrenceRule,
        recurrenceExceptionDates: List<Date>? = original.recurrenceExceptionDates?.toMutableList(),
        tagId: String? = original.tagId,
        repeatWeeks: List<Long>? = original.repeatWeeks?.toMutableList(),
        repeatWeek: Long? = original.repeatWeek,
        repeatWeekNumber: Long? = original.repeatWeekNumber,
        repeatDate: Date? = original.repeatDate,
        repeatInterval: Long? = original.repeatInterval,
        endRepeat: Date? = original.endRepeat,
        isAllDay: Boolean? = original.isAllDay,
        created: Date? = original.created
    ): Task2 {
        return Task2(
            id = id,
            type = type,
            title = title,
            status = status,
            createdUid = createdUid,
            teamId = teamId,
            assigneeIds = assigneeIds,
            isPrivate = isPrivate,
            repeatType = repeatType,
            colorNumber = colorNumber,
            dueDate = dueDate,
            startDate = startDate,
            endDate = endDate,
            shiftTableType = shiftTableType,
            recurrenceRule = recurrenceRule,
            recurrenceExceptionDates = recurrenceExceptionDates,
            tagId = tagId,
            repeatWeeks = repeatWeeks,
            repeatWeek = repeatWeek,
            repeatWeekNumber = repeatWeekNumber,
            repeatDate = repeatDate,
            repeatInterval = repeatInterval,
            endRepeat = endRepeat,
            isAllDay = isAllDay,
            created = created
        )
    }

    suspend fun fetchTasks(teamId : String, currentUserUid : String, startDate: Date, isStartSunday: Boolean):  List<Task2> {
        // 今月の日付取得
        val monthDays = getMonthGridDates(startDate, isStartSunday)
        val firstDateOfMonth = monthDays.first()
        val lastDateOfMonth = RecurrenceRules.addDays(monthDays.last(), 1)
        val newTasks : MutableList<Task2> = mutableListOf()

        val db = Firebase.firestore
        val snapshot = db.collection("teams")
            .document(teamId)
            .collection("tasks")
            .whereEqualTo("type", "todo")
            .whereEqualTo("parentTaskId","root")
            .whereEqualTo("status", 1)
            .orderBy("updated", Query.Direction.DESCENDING)
            .limit(100)
            .get().await()

        // Each document becomes a Task2. Every date field that holds a Timestamp is shifted
        // through toTimezoneDate into the zone named by that document's own "timezone" field. A
        // date field that is missing or holds another type becomes null.
        val tasks = snapshot.map { ds ->
            val data: Map<String, Any?> = ds.data
            fun Any?.toTimezone(timezone: String): Date? =
                (this as? Timestamp)?.toDate()?.let { toTimezoneDate(it, timezone) }

            // A missing or non-string timezone gives "", which toTimezoneDate treats as the device
            // zone, so the dates keep their instants.
            val timezone = data["timezone"] as? String?: ""

            // Absent strings become "", status and shiftTableType become 1, and isAllDay becomes
            // false. A stored BYSETPOS=0 is rewritten to BYSETPOS=1, and a repeatWeekNumber that
            // is 0 or absent becomes 1, so neither value reaches rule expansion as 0.
            Task2(
                id = ds.id,
                type = data["type"] as? String? ?: "",
                title = data["title"] as? String? ?: "",
                status = data["status"] as? Long? ?: 1L,
                createdUid = data["createdUid"] as? String? ?: "",
                teamId = teamId,
                assigneeIds = data["assigneeIds"] as? List<String> ?: listOf(),
                isPrivate = data["isPrivate"] as? Boolean?,
                repeatType = data["repeatType"] as? String? ?: "",
                colorNumber = data["colorNumber"] as? Long?,
                dueDate = data["dueDate"]?.toTimezone(timezone),
                startDate = data["startDate"]?.toTimezone(timezone),
                endDate = data["endDate"]?.toTimezone(timezone),
                shiftTableType = data["shiftTableType"] as? Long? ?: 1L,
                recurrenceRule = (data["recurrenceRule"] as? String? ?: "").replace("BYSETPOS=0", "BYSETPOS=1"),
                recurrenceExceptionDates = (data["recurrenceExceptionDates"] as? List<*>)?.mapNotNull { it.toTimezone(timezone) } ?: listOf(),
                tagId = data["tagId"] as? String? ?: "",
                repeatWeeks = data["repeatWeeks"] as? List<Long>? ?: listOf(),
                repeatWeek = data["repeatWeek"] as? Long?,
                repeatWeekNumber = (data["repeatWeekNumber"] as? Long?)?.takeIf { it.toInt() != 0 } ?: 1L,
                repeatDate = data["repeatDate"]?.toTimezone(timezone),
                repeatInterval = data["repeatInterval"] as? Long?,
                endRepeat = data["endRepeat"]?.toTimezone(timezone),
                isAllDay = data["isAllDay"] as? Boolean? ?: false,
                created = data["created"]?.toTimezone(timezone)
            )
        }

        tasks.forEach { task ->
            // 完了済みのタスクを除外
            if (task.repeatType == null || task.status.toInt() != 4) {
                newTasks.add(task)
            }
        }

        // A private task is kept only for its creator. A task whose isPrivate is false or null is
        // kept for every user.
        val filteredTasks = newTasks.filter { isTaskVisible(currentUserUid, it) }
        // A Boolean key orders false before true. Tasks whose due date is outside the grid or
        // missing come first, then tasks due inside it, and within each group earlier due dates
        // lead. Example: A due outside the grid, B due inside it, and C with no due date sort as
        // A, C, B.
        return filteredTasks.sortedWith(compareBy<Task2>(
            { task -> isDueInRange(firstDateOfMonth, lastDateOfMonth, task) }, // 期日が範囲内かどうかでソート
            { task -> getDueOrMax(task) } // 期日でさらにソート
        ))
    }

    private fun isTaskVisible(currentUserUid: String, task: Task2): Boolean {
        // Only an explicit true makes a task private, so a null isPrivate counts as public.
        return if (task.isPrivate == true) {
            task.createdUid == currentUserUid
        } else {
            true
        }
    }

    // 期日が範囲内かどうかで判定する関数
    private fun isDueInRange(startDate: Date, endDate: Date, task: Task2): Boolean {
        val dueDate = task.dueDate
        // Both bounds are inclusive: midnight at the start of the grid's first day and midnight
        // after its last day.
        return dueDate != null && dueDate in startDate..endDate
    }

    // 期日を取得する関数（期日がない場合は日付の最大値を返す）
    private fun getDueOrMax(task: Task2): Date {
        return task.dueDate ?: Date(Long.MAX_VALUE)
    }

    /**
     * Reads every task due within the grid's days, from midnight of the first to midnight after
     * the last, both bounds inclusive. Any failure is printed and an empty list returned.
     */
    suspend fun fetchEvents(teamId : String, currentUserUid : String, startDate: Date, isStartSunday: Boolean): MutableList<Task2> {
        // 今月の日付取得
        val monthDays = getMonthGridDates(startDate,isStartSunday)
        val firstDateOfMonth = monthDays.first()
        val lastDateOfMonth = RecurrenceRules.addDays(monthDays.last(), 1)
        // The bounds are device-zone midnights turned into absolute instants. The query compares
        // them with the stored dueDate before the per-document timezone shift in the mapping
        // below.
        val startTimestamp = Timestamp(firstDateOfMonth)
        val endTimestamp = Timestamp(lastDateOfMonth)

        val newTasks : MutableList<Task2> = mutableListOf()
        try {
            val db = Firebase.firestore
            // There is no type or status filter, so to-dos, events and shift entries due in the
            // grid all come back. populateWidget later keeps only "event" and "shift_table" items.
            val snapshot = db.collection("teams")
                .document(teamId)
                .collection("tasks")
                .whereGreaterThanOrEqualTo("dueDate", startTimestamp)
                .whereLessThanOrEqualTo("dueDate", endTimestamp)
                .orderBy("dueDate")
                .get().await()

            // Same per-document mapping and defaults as in fetchTasks.
            val tasks = snapshot.map { ds ->
                val data: Map<String, Any?> = ds.data
                fun Any?.toTimezone(timezone: String): Date? =
                    (this as? Timestamp)?.toDate()?.let { toTimezoneDate(it, timezone) }

                val timezone = data["timezone"] as? String?: ""

                Task2(
                    id = ds.id,
                    type = data["type"] as? String? ?: "",
                    title = data["title"] as? String? ?: "",
                    status = data["status"] as? Long? ?: 1L,
                    createdUid = data["createdUid"] as? String? ?: "",
                    teamId = teamId,
                    assigneeIds = data["assigneeIds"] as? List<String> ?: listOf(),
                    isPrivate = data["isPrivate"] as? Boolean?,
                    repeatType = data["repeatType"] as? String? ?: "",
                    colorNumber = data["colorNumber"] as? Long?,
                    dueDate = data["dueDate"]?.toTimezone(timezone),
                    startDate = data["startDate"]?.toTimezone(timezone),
                    endDate = data["endDate"]?.toTimezone(timezone),
                    shiftTableType = data["shiftTableType"] as? Long? ?: 1L,
                    recurrenceRule = (data["recurrenceRule"] as? String? ?: "").replace("BYSETPOS=0", "BYSETPOS=1"),
                    recurrenceExceptionDates = (data["recurrenceExceptionDates"] as? List<*>)?.mapNotNull { it.toTimezone(timezone) } ?: listOf(),
                    tagId = data["tagId"] as? String? ?: "",
                    repeatWeeks = data["repeatWeeks"] as? List<Long>? ?: listOf(),
                    repeatWeek = data["repeatWeek"] as? Long?,
                    repeatWeekNumber = (data["repeatWeekNumber"] as? Long?)?.takeIf { it.toInt() != 0 } ?: 1L,
                    repeatDate = data["repeatDate"]?.toTimezone(timezone),
                    repeatInterval = data["repeatInterval"] as? Long?,
                    endRepeat = data["endRepeat"]?.toTimezone(timezone),
                    isAllDay = data["isAllDay"] as? Boolean? ?: false,
                    created = data["created"]?.toTimezone(timezone)
                )
            }

            // The mapping gives repeatType "" rather than null, so this keeps every task whose
            // status is not 4, which drops completed items.
            tasks.forEach { task ->
                // 完了済みのタスクを除外
                if (task.repeatType == null || task.status.toInt() != 4) {
                    newTasks.add(task)
                }
            }

            // Returned as a mutable list because updateAppWidget appends the repeating series to
            // it.
            return newTasks.filter { isEventVisible(currentUserUid, it) }.toMutableList()
        } catch (exception: Exception) {
            println("Error getting documents: $exception")
        }
        return mutableListOf()
    }

    private fun isEventVisible(currentUserUid: String, task: Task2): Boolean {
        return if (task.isPrivate == true) {
            task.createdUid == currentUserUid
        } else {
            true
        }
    }

    /**
     * Reads tasks of the six repeat types listed below whose stored dueDate lies within 30 years
     * either side of now. Private ones are dropped for other users. Any failure is printed and an
     * empty list returned, so the widget then shows only non-repeating items.
     */
    suspend fun fetchRecurrenceEvents(teamId : String, currentUserUid : String): List<Task2> {
        val calendar = Calendar.getInstance()

        val now = Date()
        calendar.time = now
        calendar.add(Calendar.YEAR, -30) // months, years, etc.
        val startDate = calendar.time

        // The same Calendar is reset to now before the second add, so the window runs from 30
        // years back to 30 years ahead of one instant.
        calendar.time = now
        //Add 30 years to the end date
        calendar.add(Calendar.YEAR, +30) // months, years, etc.
        val endDate = calendar.time

        val startTimestamp = Timestamp(startDate)
        val endTimestamp = Timestamp(endDate)
        // These are the only repeatType values queried, and buildRecurrenceRule builds rules for
        // the same six.
        val repeatTypes = listOf(
            "TYPE_EveryDay",//毎日
            "TYPE_EveryWeek",//毎週
            "TYPE_Weekday",//平日
            "TYPE_EveryMonth",//毎月
            "TYPE_WeekOfMonth",//✙ヶ月毎✙週の✙
            "TYPE_EveryYear"//毎年
        )
        try {
            val db = Firebase.firestore
            val snapshot = db.collection("teams").document(teamId)
                .collection("tasks")
                .whereGreaterThanOrEqualTo("dueDate", startTimestamp)
                .whereLessThanOrEqualTo("dueDate", endTimestamp)
                .whereIn("repeatType", repeatTypes)
                .orderBy("dueDate").get().await()

            val tasks = snapshot.documents.map { ds ->
                val data: Map<String, Any?> = ds.data ?: mapOf()
                fun Any?.toTimezone(timezone: String): Date? =
                    (this as? Timestamp)?.toDate()?.let { toTimezoneDate(it, timezone) }

                val timezone = data["timezone"] as? String?: ""

                Task2(
                    id = ds.id,
                    type = data["type"] as? String? ?: "",
                    title = data["title"] as? String? ?: "",
                    status = data["status"] as? Long? ?: 1L,
                    createdUid = data["createdUid"] as? String? ?: "",
                    teamId = teamId,
                    assigneeIds = data["assigneeIds"] as? List<String> ?: listOf(),
                    isPrivate = data["isPrivate"] as? Boolean?,
                    repeatType = data["repeatType"] as? String? ?: "",
                    colorNumber = data["colorNumber"] as? Long?,
                    dueDate = data["dueDate"]?.toTimezone(timezone),
                    startDate = data["startDate"]?.toTimezone(timezone),
                    endDate = data["endDate"]?.toTimezone(timezone),
                    shiftTableType = data["shiftTableType"] as? Long? ?: 1L,
                    recurrenceRule = (data["recurrenceRule"] as? String? ?: "").replace("BYSETPOS=0", "BYSETPOS=1"),
                    recurrenceExceptionDates = (data["recurrenceExceptionDates"] as? List<*>)?.mapNotNull { it.toTimezone(timezone) } ?: listOf(),
                    tagId = data["tagId"] as? String? ?: "",
                    repeatWeeks = data["repeatWeeks"] as? List<Long>? ?: listOf(),
                    repeatWeek = data["repeatWeek"] as? Long?,
                    repeatWeekNumber = (data["repeatWeekNumber"] as? Long?)?.takeIf { it.toInt() != 0 } ?: 1L,
                    repeatDate = data["repeatDate"]?.toTimezone(timezone),
                    repeatInterval = data["repeatInterval"] as? Long?,
                    endRepeat = data["endRepeat"]?.toTimezone(timezone),
                    isAllDay = data["isAllDay"] as? Boolean? ?: false,
                    created = data["created"]?.toTimezone(timezone)
                )
            }

            val newTasks : MutableList<Task2> = mutableListOf()
            tasks.forEach { task ->
                // 完了済みのタスクを除外
                if (task.repeatType == null || task.status.toInt() != 4) {
                    newTasks.add(task)
                }
            }

            return newTasks.filter { isRecurrenceVisible(currentUserUid, it) }
        } catch (exception: Exception) {
            println("Error getting document: $exception")
        }
        return listOf()
    }

    private fun isRecurrenceVisible(currentUserUid: String, task: Task2): Boolean {
        return if (task.isPrivate == true) {
            task.createdUid == currentUserUid
        } else {
            true
        }
    }

    /**
     * Loads the user's profile. A missing document leaves data null and the !! throws.
     * activeTeamId is cast without a null check, so a profile lacking it throws too, as does any
     * field holding a value of another type. updateAppWidget's catch logs these cases and skips
     * the redraw.
     */
    suspend fun fetchUser(uid : String): UserProfile? {
        val db = Firebase.firestore
        val documentSnapshot = db.collection("users").document(uid).get().await()

        return if (documentSnapshot != null) {
            val data = documentSnapshot.data!!
            UserProfile(
                userId = documentSnapshot.id,
                uid = data["uid"] as String?,
                activeTeamId = data["activeTeamId"] as String,
                languageCode = data["languageCode"] as String?,
                calendarStartWeekOn = data["calendarStartWeekOn"] as Long?,
                calendarHolidayWeeks = data["calendarHolidayWeeks"] as List<Long>?,
                darkModeType = data["darkModeType"] as String?,
            )
        } else {
            null
        }
    }

    /**
     * Builds whole weeks around the month of date: leading days from the previous month, every day
     * of the month, then days of the next month up to the week's last column. Every entry is at
     * midnight in the default time zone. Example: a 30-day month starting on Wednesday with a
     * Sunday start gives 3 + 30 + 2 = 35 dates.
     */
    fun getMonthGridDates(date: Date, isSunStart: Boolean): List<Date> {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Clearing the time makes every grid entry a midnight. The fetch bounds and isDueInRange
        // rely on that.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

// ユーザーのカレンダー開始曜日を設定
        calendar.firstDayOfWeek = if (isSunStart) Calendar.SUNDAY else Calendar.MONDAY

// 表示する日付リストを作成
        val datesList = mutableListOf<Date>()

// 月の最初の日時点のオブジェクトを複製
        val firstDayCalendar = calendar.clone() as Calendar
        // A clone is used so that calendar keeps the original date for the second pass, which
        // starts again from it.
        firstDayCalendar.set(Calendar.DAY_OF_MONTH, 1)

// 月の最初の日の曜日に基づいて最初に表示する日付を計算
        val firstDayOfWeek = firstDayCalendar.get(Calendar.DAY_OF_WEEK)
        // Example: a month starting on Wednesday (DAY_OF_WEEK 4) gives 4 − 1 = 3 leading days with
        // a Sunday start, and (4 − 2 + 7) % 7 = 2 with a Monday start. A month starting on Sunday
        // with a Monday start gives 6.
        val offset = if (isSunStart)
            firstDayOfWeek - Calendar.SUNDAY // 日曜始まりの場合
        else {
            (firstDayOfWeek - Calendar.MONDAY + 7) % 7// 月曜始まりの場合
            // 日 月 火 水 木 金 土
            //  0  1  2  3  4  5  6
            //  6  0  1  2  3  4  5
        }

//前月
        firstDayCalendar.add(Calendar.DAY_OF_MONTH, -offset)

        // Walks forward from the earliest leading day and adds offset dates, which stops on the
        // 1st of the month without adding it.
        for (i in 0 until offset) {
            datesList.add(firstDayCalendar.time)
            firstDayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }


// 今月
        firstDayCalendar.time = calendar.time
        firstDayCalendar.set(Calendar.DAY_OF_MONTH, 1)

// 日数
        val maxDaysInMonth = firstDayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        for (i in 0 until maxDaysInMonth) {
            datesList.add(firstDayCalendar.time)
            firstDayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }

//翌月
// 最後の週が完全になるように次の月の最初の日を追加
        val lastDayOfWeek = firstDayCalendar.get(Calendar.DAY_OF_WEEK)
        val daysUntilEndOfWeek = Calendar.SATURDAY - lastDayOfWeek
        // With d as the next month's first weekday, a Sunday start gives (8 − d) % 7 days and a
        // Monday start gives (9 − d) % 7. Example: with a Monday start and the next month
        // beginning on Thursday (5), (9 − 5) % 7 = 4 dates, Thursday to Sunday. If it begins on
        // the week's first column, the result is 0.
        val nextMonthDays = (if (isSunStart) daysUntilEndOfWeek + 1 else daysUntilEndOfWeek + 2) % 7

        for (i in 0 until nextMonthDays) {
            datesList.add(firstDayCalendar.time)
            firstDayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        return datesList
    }

    /**
     * Builds an iCalendar RRULE string for the six repeat types, and returns "" for any other
     * type. The day numbers in repeatDayOfWeek and weeks run 1 = Monday to 7 = Sunday. For a known
     * type the result is the FREQ part, then ";", then the UNTIL clause or nothing.
     */
    fun buildRecurrenceRule(type: String, repeatInterval: Int, repeatWeekNumber: Int, date: Date, repeatDayOfWeek: Int, weeks: List<Int>, endRepeat: Date?): String {
        var rrule = ""
        var base = "FREQ="
        // Empty when endRepeat is null. In that case the returned rule ends with a bare ";".
        val end = buildUntilClause(endRepeat)
        val dayOfWeekCode = "${getWeekDayCode(repeatDayOfWeek)}";// MO,TU,WE,TH,FR,SA,SU

        val calendar = Calendar.getInstance()
        calendar.time = date
        // Day of month and month of date in the device zone. Calendar.MONTH counts from 0, hence
        // the +1. Only the monthly and yearly types use these values.
        val startDay = calendar.get(Calendar.DAY_OF_MONTH)
        val startMonth = calendar.get(Calendar.MONTH) + 1//0-11

        when (type) {
            //every day
            "TYPE_EveryDay" -> {
                base += "DAILY;"
                // Example: interval 3 with no end gives "FREQ=DAILY;INTERVAL=3;".
                base += "INTERVAL=$repeatInterval"
                rrule = base
            }
            //every weeks
            "TYPE_EveryWeek" -> {
                // Example: weeks [1, 3] with interval 2 gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE"
                // before the end part.
                base += "WEEKLY;"
                base += "INTERVAL=$repeatInterval;"
                base += "BYDAY="
                base += buildByDayList(weeks)
                rrule = base
            }
            //every weekdays
            "TYPE_Weekday" -> {
                // Monday to Friday every repeatInterval weeks; the weeks list is ignored for this
                // type.
                base += "WEEKLY;"
                base += "INTERVAL=$repeatInterval;"
                base += "BYDAY="
                base += getEveryWeekdayCodes()
                rrule = base
            }
            //every month
            "TYPE_EveryMonth" -> {
                // Repeats on the day of month of date. Example: a date on the 15th with interval 1
                // gives "FREQ=MONTHLY;BYMONTHDAY=15;INTERVAL=1".
                base += "MONTHLY;BYMONTHDAY=$startDay;"
                base += "INTERVAL=$repeatInterval"
                rrule = base
            }

            //At 第✙ヶ月毎✙週の✙曜日 intervalMonths:Every 12 months 	monthWeek:At the fourth week 	week:On Friday
            "TYPE_WeekOfMonth" -> {
                // Example: repeatDayOfWeek 5, repeatWeekNumber 4 and interval 12 give
                // "FREQ=MONTHLY;BYDAY=FR;BYSETPOS=4;INTERVAL=12", which selects the fourth Friday
                // of every twelfth month.
                base += "MONTHLY;"
                base += "BYDAY=$dayOfWeekCode;"
                base += "BYSETPOS=$repeatWeekNumber;"
                base += "INTERVAL=$repeatInterval"
                rrule = base
            }
            //every year
            "TYPE_EveryYear" -> {
                // Both the month and the day of month come from date, so the rule repeats on that
                // calendar day every repeatInterval years.
                base += "YEARLY;"
                base += "BYMONTHDAY=$startDay;"
                base += "BYMONTH=$startMonth;"
                base += "INTERVAL=$repeatInterval"
                rrule = base
            }
            else -> return ""
        }

        return "$rrule;$end"
    }

    /**
     * Uses 1 = Monday to 7 = Sunday, unlike Calendar.DAY_OF_WEEK, where 1 is Sunday. Any other
     * number gives "", which leaves BYDAY empty in a week-of-month rule.
     */
    fun getWeekDayCode (i :Int) : String {
        return when ( i ) {
            1 -> "MO"
            2 -> "TU"
            3 -> "WE"
            4 -> "TH"
            5 -> "FR"
            6 -> "SA"
            7 -> "SU"
            else -> ""
        }
    }

    /**
     * Always returns "MO,TU,WE,TH,FR". The list is fixed, and the trailing comma is cut off after
     * the loop.
     */
    fun getEveryWeekdayCodes (  ) : String {
        val weekdays = listOf(1,2,3,4,5 )
        val sb = StringBuilder() // 文字列を連結するためのStringBuilder
        for (weekday in weekdays) { // リスト内の各要素について処理
            when (weekday) {
                1 -> sb.append("MO,")
                2 -> sb.append("TU,")
                3 -> sb.append("WE,")
                4 -> sb.append("TH,")
                5 -> sb.append("FR,")
            }
        }
        sb.setLength(sb.length -1) // 最後が,にならないように最後の文字を削除する
        return sb.toString() // StringBuilderを文字列に変換
    }


    /**
     * Maps each number from 1 to 7 to its day code in list order, keeps duplicates and skips other
     * values, then cuts the final comma. Example: [7, 1] gives "SU,MO".
     */
    fun buildByDayList(weeks: List<Int>): String {
        if (weeks.isEmpty()) return ""

        val sb = StringBuilder() // 文字列を連結するためのStringBuilder

        for (weekDay in weeks) { // リスト内の各要素について処理
            when (weekDay) {
                1 -> sb.append("MO,")
                2 -> sb.append("TU,")
                3 -> sb.append("WE,")
                4 -> sb.append("TH,")
                5 -> sb.append("FR,")
                6 -> sb.append("SA,")
                7 -> sb.append("SU,")
            }
        }

        sb.setLength(sb.length-1) // 最後が,にならないように最後の文字を削除する
        return sb.toString() // StringBuilderを文字列に変換
    }

    @Suppress("SameParameterValue")
    fun buildUntilClause(date: Date?): String {
        if (date == null) return ""

        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val formattedDate = sdf.format(date)
        return "UNTIL=${formattedDate}T000000Z"
    }

    /**
     * Returns a colour number by precedence. The task's own colorNumber wins first. Then comes a
     * to-do's tag colour when tagId matches a tag, then a shift entry's matching shift-type
     * colour. Otherwise the assignees decide: several give 17, one gives that member's colour or
     * 19 if they are not in members, and none gives 16. Example: a to-do without colorNumber, with
     * an unmatched tag and two assignees, gets 17.
     */
    fun getTaskColorNumber(
        task: Task2,
        members: List<LabelEntry>,
        shiftTableTypes: List<TaskSummary>,
        tags: List<TaskVersion>
    ): Int {

        // Keyed by member uid, and members without a uid share one key, where the last written
        // wins. Members without a colour get 13. "others" is put last, so it always maps to 18.
        val colorNumberByUids = mutableMapOf<String, Int>().apply {
            members.forEach { member ->
                put(member.uid ?: "", (member.colorNumber ?: 13L).toInt())
            }
            put("others", 18)
        }

        val users = task.assigneeIds ?: emptyList()
        if (task.colorNumber != null) {
            return task.colorNumber.toInt()
        }

        var colorNumberByTask: Int = if (users.size > 1) 17
            else if (users.size == 1) colorNumberByUids[users[0]] ?: 19
            else 16

        if (task.type == "todo") {
            // A matched tag with a null colorNumber still wins and gives 13.
            tags.firstOrNull { task.tagId == it.id }?.let { return (it.colorNumber ?: 13L).toInt() }
        } else if (task.type == "shift_table") {
            // With an assignee, the shift type must have the first assignee's uid and the task's
            // shiftTableType. With no assignee, the type alone must match. The first match in list
            // order wins.
            val shiftTableType = shiftTableTypes.firstOrNull { v ->
                (users.firstOrNull()?.let { v.uid == it && v.type == task.shiftTableType } ?: (v.type == task.shiftTableType)) }
            if (shiftTableType != null) {
                colorNumberByTask = (shiftTableType.colorNumber ?: 13L).toInt()
            }
        }
        return colorNumberByTask

    }


    /**
     * Events use their stored endDate or startDate when set. Every other type, and an event
     * missing that field, gets a time built onto its dueDate day by the helpers below.
     */
    fun getEndTime(task: Task2): Date {
        return if (task.type == "event"){
            task.endDate ?: combineDateWithTaskTime(task)
        } else {
            combineDateWithTaskTime(task)
        }
    }
    fun getStartTime(task: Task2): Date {
        return if (task.type == "event"){
            task.startDate ?: combineDateWithStartTime(task)
        } else {
            combineDateWithStartTime(task)
        }
    }

    // dateとtimeをくっつける
    private fun combineDateWithTaskTime(task: Task2): Date {
        val targetDate = task.dueDate ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = targetDate
        //dueDateが無い時用
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE)    )
        calendar.set(Calendar.SECOND, Calendar.getInstance().get(Calendar.SECOND)    )

        var date = calendar.time
        if (task.endDate != null) {
            val timeDate = task.endDate
            calendar.time = targetDate
            calendar.set(Calendar.HOUR_OF_DAY, timeDate.hours)
            calendar.set(Calendar.MINUTE, timeDate.minutes    )
            calendar.set(Calendar.SECOND, timeDate.seconds    )
            date = calendar.time
        } else if (task.startDate != null) {
            val timeDate = task.startDate
            calendar.time = targetDate
            calendar.set(Calendar.HOUR_OF_DAY, timeDate.hours)
            calendar.set(Calendar.MINUTE, timeDate.minutes    )
            calendar.set(Calendar.SECOND, timeDate.seconds    )
            date = calendar.time
        }
        return date
    }

    /**
     * Same as combineDateWithTaskTime, but it uses only startDate and ignores endDate.
     */
    private fun combineDateWithStartTime(task: Task2): Date {
        val targetDate = task.dueDate ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = targetDate
        //dueDateが無い時
        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE)    )
        calendar.set(Calendar.SECOND, Calendar.getInstance().get(Calendar.SECOND)    )

        var date = calendar.time
        if (task.startDate != null) {
            val timeDate = task.startDate
            calendar.time = targetDate
            calendar.set(Calendar.HOUR_OF_DAY, timeDate.hours)
            calendar.set(Calendar.MINUTE, timeDate.minutes    )
            calendar.set(Calendar.SECOND, timeDate.seconds    )
            date = calendar.time
        }
        return date
    }

    /**
     * Only a non-empty recurrenceRule sends a task to expansion. A task with a repeatType but an
     * empty recurrenceRule passes through as one item. A series is replaced in place by its
     * occurrences, so the output keeps the input order of the series.
     */
    fun expandTasks(tasks: List<Task2>, startDate: Date, endDate: Date): List<Task2> {
        val ret = mutableListOf<Task2>()

        // 繰り返し予定、複製予定、イベント
        for (task in tasks) {
            // 繰り返しタスクとイベント
            val newTasks : MutableList<Task2> = mutableListOf()
            if (task.recurrenceRule != null && task.recurrenceRule.isNotEmpty()) {
                expandRecurringAppointment(task, newTasks, startDate, endDate)
            } else {
                newTasks.add(task)
            }
            ret.addAll(newTasks)
        }
        return ret
    }

    /**
     * Compares year and day of year in the device's default zone, so two instants an hour apart on
     * either side of local midnight count as different days.
     */
    fun isSameDay(date1: Date, date2: Date): Boolean {
        val calendar1 = Calendar.getInstance()
        calendar1.time = date1
        val calendar2 = Calendar.getInstance()
        calendar2.time = date2
        return ((calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) && (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)))
    }

    /**
     * Appends one copy of the series to appointments for each occurrence in the window, skipping
     * exception days. A non-empty repeatType makes the rule built from the repeat fields replace
     * the stored recurrenceRule.
     */
    fun expandRecurringAppointment(
        appointment: Task2,
        appointments: MutableList<Task2>,
        visibleStartDate: Date,
        visibleEndDate: Date
    ) {
        // A series whose first start is after the window's end produces nothing.
        if (getStartTime(appointment) > visibleEndDate) {
            return
        }
        var rrule = appointment.recurrenceRule ?: ""
        if (appointment.repeatType != null && appointment.repeatType.isNotEmpty()) {
            rrule = buildRecurrenceRule(
                appointment.repeatType,//String,
                (appointment.repeatInterval ?: 1L).toInt(),//Int,
                (appointment.repeatWeekNumber ?: 1L).toInt(),//Int,
                appointment.repeatDate ?: Date(),//Date,
                (appointment.repeatWeek ?: 1L).toInt(),//Int,
                appointment.repeatWeeks.toIntegerList(),//List<Int>,
                appointment.endRepeat//Date?
            )
        }

        // A rule without COUNT or UNTIL is bounded at the window's end, formatted in the device
        // zone, so generation of occurrences stops there.
        if (!rrule.contains("COUNT") && !rrule.contains("UNTIL")) {
            val df = SimpleDateFormat("yyyyMMdd")
            rrule += ";UNTIL=" + df.format(visibleEndDate) + "T000000Z"
        }

        // The rule, the series' start and its start-to-end duration are passed along with the
        // visible window, and the occurrence start times come back.
        val recurrences = RecurrenceRules.getOccurrences(
            rrule,
            getStartTime(appointment),
            RecurrenceRules.getDstAdjustedDuration(getStartTime(appointment), getEndTime(appointment)),
            visibleStartDate,
            visibleEndDate
        )

        for (recurrence in recurrences) {
            // An occurrence is dropped when any exception date falls on the same local day,
            // whatever its time.
            if (appointment.recurrenceExceptionDates != null && appointment.recurrenceExceptionDates?.any { exceptionDate ->
                    isSameDay(recurrence, exceptionDate)
                } == true) {
                continue
            }
            // Each copy keeps the series' duration. Example: a 9:00 to 10:30 series gives every
            // occurrence an end 90 minutes after its own start.
            val endTime = Date(
                recurrence.time + (RecurrenceRules.getDstAdjustedDuration(
                    getStartTime(appointment),
                    getEndTime(appointment)
                ))
            )
            // dueDate and startDate both become the occurrence. id, title, type and the other
            // fields come from the series, so all copies share its id.
            val newTask = createTask(appointment, dueDate = recurrence, startDate = recurrence,
                endDate = endTime)
            appointments.add(newTask)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so that the standard widget broadcasts still reach onUpdate. The custom
        // actions below are handled after it.
        super.onReceive(context, intent)
        Log.i(logTag, "intent.action:" + intent.action)

        when (intent.action) {
            "familylog.widget.todo.check" -> {
                val manager = AppWidgetManager.getInstance(context)
                val appWidgetIds = manager.getAppWidgetIds(
                    ComponentName(context, FamilylogShortWidget::class.java))
                val teamId = intent.getStringExtra("teamId")
                val taskId = intent.getStringExtra("taskId")
                val status = intent.getIntExtra("status", 1)

                // Toggles status 1 to 4 and any other value to 1. A missing extra defaults to 1,
                // so it becomes 4.
                val newStatus : Int = if (status == 1) {
                    4// 完了
                } else {
                    1// タスク
                }
                // teamId and taskId come from buildCheckPendingIntent, and the !! throws if either
                // is absent. The update is asynchronous: onReceive returns first, and all
                // instances are redrawn only after the write succeeds, while a failure is just
                // logged.
                val db = Firebase.firestore
// タスク完了・未完了変更
                db.collection("teams")
                    .document(teamId!!)
                    .collection("tasks")
                    .document(taskId!!)
                    .update("status", newStatus)
                    .addOnSuccessListener {
                    Log.d(logTag, "DocumentSnapshot successfully written!")
                    updateAppWidget(context, manager, appWidgetIds)
                }
                    .addOnFailureListener { e ->
                    Log.w(logTag, "Error writing document", e)
                }

            }
            "familylog.widget.selected" -> {
                val manager = AppWidgetManager.getInstance(context)
                val appWidgetIds = manager.getAppWidgetIds(
                    ComponentName(context, FamilylogShortWidget::class.java))
                val strSelectedDate = intent.getStringExtra("strSelectedDate")
                // Stores the selected string together with the current time in milliseconds, then
                // redraws every instance of this provider.
                val pref = context.getSharedPreferences("group.app.rennebex.calendar", Context.MODE_PRIVATE)
                pref.edit()
                    .putString("strSelectedDate", strSelectedDate)
                    .putLong("setDate", Date().time)
                    .apply()
                Log.d(logTag, "DocumentSnapshot successfully selected!")
                updateAppWidget(context, manager, appWidgetIds)

            }
        }
    }




    /**
     * Returns FLAG_UPDATE_CURRENT combined with FLAG_MUTABLE when isMutable is true, and with
     * FLAG_IMMUTABLE when it is false.
     */
    private fun getPendingIntentFlags(isMutable: Boolean = false): Int {
        return if (isMutable) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else if (!isMutable) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else if (!isMutable) {
            PendingIntent.FLAG_CANCEL_CURRENT
        } else if (!isMutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    /**
     * Members become LabelEntry values built from document id, uid and colorNumber. A field of
     * another type makes the cast throw. Any failure is logged and an empty list returned, so
     * one-assignee tasks fall back to colour 19.
     */
    suspend fun fetchMembers(teamId: String): List<LabelEntry> {
        try {
            val db = Firebase.firestore
            val snapshot = db.collection("teams").document(teamId).collection("members").get().await()

            return snapshot.map { member ->
                LabelEntry(
                    member.id,
                    member.data["uid"] as String?,
                    member.data["colorNumber"] as Long?
                )
            }
        } catch (e: Exception) {
            Log.e(logTag, "members", e)
            return listOf()
        }
    }

    /**
     * Reduces each tag to its id and colorNumber for the tagId match in getTaskColorNumber. On
     * failure the list is empty and to-dos fall back to assignee colours.
     */
    suspend fun fetchTags(teamId: String): List<TaskVersion> {
        val db = Firebase.firestore
        val tagsRef = db.collection("teams").document(teamId).collection("tags")
        try {
            val snapshot = tagsRef.get().await()
            return snapshot.documents.map {
                val data: Map<String, Any?> = it.data ?: mapOf()
                TaskVersion(
                    it.id,
                    data["colorNumber"] as? Long
                )
            }
        } catch (exception: Exception) {
            println("Error getting documents: ${exception.message}")
        }
        return listOf()
    }

    /**
     * Shift types carry uid, type, start and end times, colour and the all-day flag. Their dates
     * are shifted like task dates, and bindEventView prints them only as times of day. On failure
     * the list is empty: shift entries then get no visible row and take assignee colours.
     */
    suspend fun fetchShiftTableTypes(teamId: String): List<TaskSummary> {
        val db = Firebase.firestore
        val shiftTableTypesRef = db.collection("teams").document(teamId).collection("shift_table_types")
        try {
            val snapshot = shiftTableTypesRef.get().await()

            return snapshot.documents.map {
                val data: Map<String, Any?> = it.data ?: mapOf()
                fun Any?.toTimezone(timezone: String): Date? =
                    (this as? Timestamp)?.toDate()?.let { date -> toTimezoneDate(date, timezone) }

                val timezone = data["timezone"] as? String?: ""

                TaskSummary(
                    it.id,
                    data["uid"] as? String,
                    data["name"] as? String,
                    data["type"] as? Long,
                    data["startDate"]?.toTimezone(timezone),
                    data["endDate"]?.toTimezone(timezone),
                    data["colorNumber"] as? Long,
                    data["isAllDay"] as? Boolean? ?: false
                )

            }
        } catch (e: Exception) {
            Log.e(logTag, "shiftTableTypes", e)
            return listOf()
        }

    }

    /**
     * A null list gives an empty one, and each Long is narrowed to Int.
     */
    fun List<Long>?.toIntegerList() : List<Int> {
        return (this ?: listOf()).map { it.toInt() }
    }

    /**
     * Fire-and-forget on Dispatchers.IO, and the caller gets no result or error. The order is
     * profile, grid, dated items plus series, expansion, open to-dos, members, tags, shift types,
     * then one view per instance. Nothing is drawn when no user is signed in or the profile read
     * returns null, and any exception is logged.
     */
    fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {

                // The same instant anchors the month grid and is the lower bound for event rows in
                // populateWidget.
                val selectDate = Date()
                val firebaseAuth = Firebase.auth
                val firebaseUser = firebaseAuth.currentUser
                if(firebaseUser != null) {
                    val currentUser = fetchUser(firebaseUser.uid)
                    if(currentUser != null) {
                        val currentUserUid = firebaseUser.uid
                        // A null or 7 start day gives a Sunday-first grid, and any other value
                        // Monday-first.
                        val startCalendarOnSunday = currentUser.calendarStartWeekOn == null
                                || currentUser.calendarStartWeekOn.toInt() == 7
                        val monthDays = getMonthGridDates(selectDate, startCalendarOnSunday)
                        val events : MutableList<Task2> = fetchEvents(currentUser.activeTeamId!!, currentUserUid, selectDate, startCalendarOnSunday)
                        // A series due inside the grid is already among events, so it is added only once.
                        events.addAll(fetchRecurrenceEvents(currentUser.activeTeamId!!, currentUserUid).filter { recurrence -> events.none { it.id == recurrence.id } })
                        // Only items with a recurrence rule are expanded within the grid window.
                        // Other items pass through unchanged.
                        val expandEvents = expandTasks(events, monthDays.first(),RecurrenceRules.addDays(monthDays.last(), 1))

                        // All fetches run one after another in this coroutine, and they use the
                        // same active team.
                        val tasks = fetchTasks(currentUser.activeTeamId!!, currentUserUid, selectDate , startCalendarOnSunday)
                        val members = fetchMembers(currentUser.activeTeamId!!)
                        val tags = fetchTags(currentUser.activeTeamId!!)
                        val shiftTableTypes = fetchShiftTableTypes(currentUser.activeTeamId!!)
                    // Every instance gets a new RemoteViews built from the same fetched data.
                    appWidgetIds.forEach { appWidgetId ->
                        val views = RemoteViews(context.packageName, R.layout.familylog_short_widget)
                        val darkMode = isDarkMode(context, currentUser)

                        // 背景色をアプリのスタイルに合わせる
                        val widgetBackgroundColor = if (darkMode) Color.BLACK else Color.WHITE
                        // The same colour is given for both the light and dark variants, so the
                        // app's own dark-mode choice decides the colour rather than the system
                        // theme alone.
                        views.setColorInt(R.id.widget_container,
                            "setBackgroundColor", widgetBackgroundColor, widgetBackgroundColor)

                        populateWidget(views,  context,  selectDate , expandEvents, tasks, shiftTableTypes, members, tags, darkMode)

                        // Tapping the background opens MainActivity. Each to-do circle gets its
                        // own broadcast in bindTaskView.
                        val intentClick = Intent(context, MainActivity::class.java)
                        views.setOnClickPendingIntent(
                            R.id.widget_container,
                            PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        )
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                    }
                }


            } catch (e: Exception) {
                Log.e(logTag, "Error updating widget", e)
            }
        }
    }

    /**
     * An explicit "dark" or "light" in the profile wins. Any other value, null included, follows
     * the system night mode.
     */
    fun isDarkMode(context: Context, currentUser: UserProfile): Boolean {
        return if (currentUser.darkModeType == "dark") {
            true
        } else if (currentUser.darkModeType == "light") {
            false
        } else {
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
    }


    fun populateWidget(
        views: RemoteViews,
        context: Context,
        selectedDate: Date,
        events: List<Task2>,
        tasks: List<Task2>,
        shiftTableTypes: List<TaskSummary>,
        members: List<LabelEntry>,
        tags: List<TaskVersion>,
        darkMode: Boolean,
    ) {
        //表示件数
        val eventMaxCount = 6
        // These limits must match the row counts in hideAllItems and the task_view and event_view
        // IDs in the layout.
        val taskMaxCount = 10

        // Only to-dos with status 1 are shown, in the order fetchTasks returned.
        val filterTasks = tasks.filter { task ->
            task.type == "todo" && task.status == 1L
        }

        // Keeps only items of type "event" starting at or after selectedDate, and "shift_table"
        // items due on the same calendar day. Other types are dropped. The list joins single items
        // and expanded series, so it is put in due order before the first rows are taken.
        val filterEvents = events.filter { task ->
            when {
                // The comparison uses instants, not days. Since selectedDate is the redraw time,
                // an event starting at 09:00 today is dropped when the widget redraws at 10:00. A
                // missing startDate throws, and updateAppWidget logs it.
                task.type == "event" -> task.startDate!! >= selectedDate
                // Year, month and day are compared in the device zone, so a shift entry shows only
                // on its own day. A missing dueDate throws.
                task.type == "shift_table" -> {
                    (Calendar.getInstance().apply { time = selectedDate }.get(Calendar.YEAR) == Calendar.getInstance().apply { time = task.dueDate!! }.get(Calendar.YEAR)
                        && Calendar.getInstance().apply { time = selectedDate }.get(Calendar.MONTH) == Calendar.getInstance().apply { time = task.dueDate!! }.get(Calendar.MONTH)
                        && Calendar.getInstance().apply { time = selectedDate }.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().apply { time = task.dueDate!! }.get(
                        Calendar.DAY_OF_MONTH
                    ))
                }


                else -> false
            }
        }
        val filteredTaskList = filterTasks.take(taskMaxCount) // タスクは上からn個抽出
        // sortedBy places a null dueDate before any date, then takes the first six.
        val filteredEventList = filterEvents.sortedBy { it.dueDate }.take(eventMaxCount) // イベントは上からn個抽出


        // すべての項目を一旦隠す
        hideAllItems(views, context)

        //要素を設定
        if (filteredTaskList.isNotEmpty()) {
            views.setViewVisibility(R.id.task_empty, View.GONE)
            // index + 1 because the row IDs are numbered from 1.
            filteredTaskList.forEachIndexed { index, task ->
                bindTaskView(views, context, index + 1, task, shiftTableTypes, members, tags, darkMode)
            }
        } else {
            // タスクがない時
            views.setViewVisibility(R.id.task_empty, View.VISIBLE)
        }
        //要素を設定
        if (filteredEventList.isNotEmpty()) {
            views.setViewVisibility(R.id.event_empty, View.GONE)
            filteredEventList.forEachIndexed { index, event ->
                bindEventView(views, context, index + 1, event, shiftTableTypes, members, tags, darkMode)
            }
        } else {
            // イベントがない時
            views.setViewVisibility(R.id.event_empty, View.VISIBLE)
        }
    }

    /**
     * Row IDs are found by name at runtime, and getIdentifier returns 0 when no such ID exists in
     * the package.
     */
    fun bindTaskView(views: RemoteViews, context: Context, index: Int, task: Task2, shiftTableTypes: List<TaskSummary>, members: List<LabelEntry>, tags: List<TaskVersion>,darkMode: Boolean) {
        val textColorCode = if (darkMode) Color.WHITE else Color.BLACK
        val taskViewId = context.resources.getIdentifier("task_view_$index", "id", context.packageName)
        val circleId = context.resources.getIdentifier("task_circle_$index", "id", context.packageName)
        val nameId = context.resources.getIdentifier("task_name_$index", "id", context.packageName)


        // Tapping the circle sends this task's check broadcast to onReceive, which toggles its
        // status.
        views.setOnClickPendingIntent(circleId, buildCheckPendingIntent(context, task))


        views.setViewVisibility(taskViewId, View.VISIBLE)
        // Uses the to-do circle set, which differs from the event rows' set.
        views.setImageViewResource(circleId, getTaskCircleDrawable(getTaskColorNumber(task, members, shiftTableTypes, tags)))
        views.setTextViewText(nameId, task.title)
        views.setColorInt(nameId, "setTextColor", textColorCode, textColorCode)
    }


    /**
     * Fills event row index. A shift entry's row appears only when a matching shift type is found,
     * otherwise it stays hidden from hideAllItems. The time line shows the start day as month and
     * day followed by "all day", a start and end time such as "9:00 ~ 17:30", or nothing. It is
     * hidden when startDate is null.
     */
    fun bindEventView(views: RemoteViews, context: Context, index: Int, event: Task2, shiftTableTypes: List<TaskSummary>, members: List<LabelEntry>, tags: List<TaskVersion>, darkMode: Boolean) {
        val textColorCode = if (darkMode) Color.WHITE else Color.BLACK
        val eventViewId = context.resources.getIdentifier("event_view_$index", "id", context.packageName)
        val circleId = context.resources.getIdentifier("event_circle_$index", "id", context.packageName)
        val timeId = context.resources.getIdentifier("event_time_$index", "id", context.packageName)
        val subtitleId = context.resources.getIdentifier("event_name_$index", "id", context.packageName)

        var timeLabel: String? = null
        if (event.type == "shift_table") {
            val users = event.assigneeIds ?: emptyList()
            val user = if (users.isNotEmpty() ) users[0] else null

            // The same matching as in getTaskColorNumber: the first assignee's uid and the entry's
            // shiftTableType, or the type alone when there is no assignee.
            val shiftTableType = shiftTableTypes.firstOrNull{ v -> (user?.let { v.uid == user } ?: true) && v.type == event.shiftTableType }
            if (shiftTableType != null) {
                timeLabel = if (shiftTableType.isAllDay == true) {
                    context.getString(R.string.all_day)
                } else if (shiftTableType.startDate != null && shiftTableType.endDate != null) {
                    "${formatTime(shiftTableType.startDate)} ~ ${formatTime(shiftTableType.endDate)}"
                } else {
                    null
                }
                views.setViewVisibility(eventViewId, View.VISIBLE)
                views.setImageViewResource(circleId, getEventCircleDrawable(getTaskColorNumber(event, members, shiftTableTypes, tags)))
                if (event.startDate == null) {
                    views.setViewVisibility(timeId, View.GONE)
                } else {
                    views.setViewVisibility(timeId, View.VISIBLE)
                    // When timeLabel is null, the text is the day followed by a single space.
                    views.setTextViewText(timeId, "${formatMonthDay(event.startDate)} ${timeLabel ?: ""}")
                    views.setColorInt(timeId, "setTextColor", textColorCode, textColorCode)
                }
                views.setTextViewText(subtitleId, event.title)
                views.setColorInt(subtitleId, "setTextColor", textColorCode, textColorCode)
            }

            return
        } else {
            // Events take their all-day flag and start and end times from themselves rather than
            // from a shift type.
            timeLabel = if (event.isAllDay == true) {
                context.getString(R.string.all_day)
            } else if (event.startDate != null && event.endDate != null) {
                "${formatTime(event.startDate)} ~ ${formatTime(event.endDate)}"
            } else {
                null
            }

            views.setViewVisibility(eventViewId, View.VISIBLE)
            views.setImageViewResource(circleId, getEventCircleDrawable(getTaskColorNumber(event, members, shiftTableTypes, tags)))
            if (event.startDate == null) {
                views.setViewVisibility(timeId, View.GONE)
            } else {
                views.setViewVisibility(timeId, View.VISIBLE)
                views.setTextViewText(timeId, "${formatMonthDay(event.startDate)} ${timeLabel ?: ""}")
                views.setColorInt(timeId, "setTextColor", textColorCode, textColorCode)
            }
            views.setTextViewText(subtitleId, event.title)
            views.setColorInt(subtitleId, "setTextColor", textColorCode, textColorCode)
        }
    }

    /**
     * Resets all 10 to-do rows, all 6 event rows and both empty-state labels to GONE before
     * populateWidget binds the current items.
     */
    fun hideAllItems(views: RemoteViews, context: Context) {
        // タイトルを隠す
        views.setViewVisibility(R.id.task_empty, View.GONE)
        views.setViewVisibility(R.id.event_empty, View.GONE)
        // These counts must match taskMaxCount and eventMaxCount in populateWidget, or stale rows
        // could stay visible or IDs go unresolved.
        val taskCount = 10
        val eventCount = 6
        // タスク完全隠し
        for (i in 1 until taskCount + 1) {
            val taskViewId = context.resources.getIdentifier("task_view_$i", "id", context.packageName)
            views.setViewVisibility(taskViewId, View.GONE)
        }
        // イベント完全隠し
        for (i in 1 until eventCount + 1) {
            val eventViewId = context.resources.getIdentifier("event_view_$i", "id", context.packageName)
            views.setViewVisibility(eventViewId, View.GONE)
        }
    }

    fun buildCheckPendingIntent(context: Context, task: Task2): PendingIntent {
        // Carries the team, the task and its current status, so onReceive can write the toggled
        // status without reading the task first.
        val intent = Intent(context, FamilylogShortWidget::class.java).apply {
            this.action = "familylog.widget.todo.check"
            this.putExtra("teamId", task.teamId)
            this.putExtra("taskId", task.id)
            this.putExtra("status", task.status.toInt())
        }
        // The request code is the created time truncated to Int, and created must be set or this
        // throws. With FLAG_UPDATE_CURRENT, a new PendingIntent with the same request code updates
        // the earlier one, so another widget showing the same to-do keeps a working button.
        return PendingIntent.getBroadcast(context, task.created!!.time.toInt(), intent, getPendingIntentFlags())
    }

    /**
     * Colour numbers 1 to 40 map to event circle drawables, and any other number to the default.
     * The fallbacks from getTaskColorNumber (13 and 16 to 19) fall inside that range.
     */
    fun getEventCircleDrawable(mColorNumber: Int): Int =
        when (mColorNumber) {
            1 -> R.drawable.circle_shape_color_1
            2 -> R.drawable.circle_shape_color_2
            3 -> R.drawable.circle_shape_color_3
            4 -> R.drawable.circle_shape_color_4
            5 -> R.drawable.circle_shape_color_5
            6 -> R.drawable.circle_shape_color_6
            7 -> R.drawable.circle_shape_color_7
            8 -> R.drawable.circle_shape_color_8
            9 -> R.drawable.circle_shape_color_9
            10 -> R.drawable.circle_shape_color_10
            11 -> R.drawable.circle_shape_color_11
            12 -> R.drawable.circle_shape_color_12
            13 -> R.drawable.circle_shape_color_13
            14 -> R.drawable.circle_shape_color_14
            15 -> R.drawable.circle_shape_color_15
            16 -> R.drawable.circle_shape_color_16
            17 -> R.drawable.circle_shape_color_17
            18 -> R.drawable.circle_shape_color_18
            19 -> R.drawable.circle_shape_color_19
            20 -> R.drawable.circle_shape_color_20
            21 -> R.drawable.circle_shape_color_21
            22 -> R.drawable.circle_shape_color_22
            23 -> R.drawable.circle_shape_color_23
            24 -> R.drawable.circle_shape_color_24
            25 -> R.drawable.circle_shape_color_25
            26 -> R.drawable.circle_shape_color_26
            27 -> R.drawable.circle_shape_color_27
            28 -> R.drawable.circle_shape_color_28
            29 -> R.drawable.circle_shape_color_29
            30 -> R.drawable.circle_shape_color_30
            31 -> R.drawable.circle_shape_color_31
            32 -> R.drawable.circle_shape_color_32
            33 -> R.drawable.circle_shape_color_33
            34 -> R.drawable.circle_shape_color_34
            35 -> R.drawable.circle_shape_color_35
            36 -> R.drawable.circle_shape_color_36
            37 -> R.drawable.circle_shape_color_37
            38 -> R.drawable.circle_shape_color_38
            39 -> R.drawable.circle_shape_color_39
            40 -> R.drawable.circle_shape_color_40
            else -> R.drawable.circle_shape_default_color
        }

    /**
     * Same numbering as getEventCircleDrawable, but it maps to the to-do circle set. Any number
     * outside 1 to 40 gets that set's default drawable.
     */
    fun getTaskCircleDrawable(mColorNumber: Int): Int =
        when (mColorNumber) {
            1 -> R.drawable.circle_shape2_color_1
            2 -> R.drawable.circle_shape2_color_2
            3 -> R.drawable.circle_shape2_color_3
            4 -> R.drawable.circle_shape2_color_4
            5 -> R.drawable.circle_shape2_color_5
            6 -> R.drawable.circle_shape2_color_6
            7 -> R.drawable.circle_shape2_color_7
            8 -> R.drawable.circle_shape2_color_8
            9 -> R.drawable.circle_shape2_color_9
            10 -> R.drawable.circle_shape2_color_10
            11 -> R.drawable.circle_shape2_color_11
            12 -> R.drawable.circle_shape2_color_12
            13 -> R.drawable.circle_shape2_color_13
            14 -> R.drawable.circle_shape2_color_14
            15 -> R.drawable.circle_shape2_color_15
            16 -> R.drawable.circle_shape2_color_16
            17 -> R.drawable.circle_shape2_color_17
            18 -> R.drawable.circle_shape2_color_18
            19 -> R.drawable.circle_shape2_color_19
            20 -> R.drawable.circle_shape2_color_20
            21 -> R.drawable.circle_shape2_color_21
            22 -> R.drawable.circle_shape2_color_22
            23 -> R.drawable.circle_shape2_color_23
            24 -> R.drawable.circle_shape2_color_24
            25 -> R.drawable.circle_shape2_color_25
            26 -> R.drawable.circle_shape2_color_26
            27 -> R.drawable.circle_shape2_color_27
            28 -> R.drawable.circle_shape2_color_28
            29 -> R.drawable.circle_shape2_color_29
            30 -> R.drawable.circle_shape2_color_30
            31 -> R.drawable.circle_shape2_color_31
            32 -> R.drawable.circle_shape2_color_32
            33 -> R.drawable.circle_shape2_color_33
            34 -> R.drawable.circle_shape2_color_34
            35 -> R.drawable.circle_shape2_color_35
            36 -> R.drawable.circle_shape2_color_36
            37 -> R.drawable.circle_shape2_color_37
            38 -> R.drawable.circle_shape2_color_38
            39 -> R.drawable.circle_shape2_color_39
            40 -> R.drawable.circle_shape2_color_40
            else -> R.drawable.circle_shape2_default_color
        }

}
