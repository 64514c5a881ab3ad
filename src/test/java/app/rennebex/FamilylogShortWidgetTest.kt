package app.rennebex

import android.content.Intent
import android.os.Looper
import android.view.View
import app.rennebex.WidgetStart.Companion.addWidget
import app.rennebex.WidgetStart.Companion.view
import app.rennebex.WidgetStart.Companion.waitFor
import app.task.LabelEntry
import app.task.Task2
import app.task.TaskSummary
import app.task.TaskVersion
import app.task.UserProfile
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FamilylogShortWidgetTest {
    /**
     * The application that receives the date broadcast, owns the shared preferences and records
     * started activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Used only for direct calls to the widget's methods.
     */
    private val widget = FamilylogShortWidget()
    /**
     * Cut to whole seconds; every seeded time and expected label is a minute offset from this one
     * instant, so the two agree.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    @Before
    fun signIn() {
        // UTC, so that label(), which formats in the default zone, matches the drawn labels, and
        // shift type s1's 06:00Z to 14:00Z reads 6:00 ~ 14:00; one test switches to Tokyo, and
        // this resets the zone for the next.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        System.setProperty("firebase.uid", "u1")
    }

    @After
    fun signOut() {
        System.clearProperty("firebase.uid")
        // With no file named, the next getInstance loads an empty store.
        System.clearProperty("firestore.data")
    }

    /** Instants given in minutes from now, as JSON strings; the expected time labels of them. */
    private fun at(minutes: Long) = "\"${now.plus(minutes, ChronoUnit.MINUTES)}\""
    /**
     * Formats in the default zone, UTC here; for a now of 2026-12-01T09:30:00Z, label(10) is 12/1
     * 9:40 and label(70, "H:mm") is 10:40.
     */
    private fun label(minutes: Long, pattern: String = "M/d H:mm") =
        SimpleDateFormat(pattern).format(Date.from(now.plus(minutes, ChronoUnit.MINUTES)))
    private fun utc(text: String) = Date.from(Instant.parse(text))
    /**
     * Minutes in a day, 1440, for offsets of whole days.
     */
    private val day = 24 * 60L

    /** Seeds the Firestore stand-in the way the start does: a JSON file named by firestore.data. */
    private fun seed(vararg docs: Pair<String, String>) {
        val file = File.createTempFile("firestore", ".json").apply { deleteOnExit() }
        // Each pair becomes "path": {fields}; the fields text is the inside of a JSON object,
        // without its braces.
        file.writeText(docs.joinToString(",\n", "{", "}") { (path, fields) -> "\"$path\": {$fields}" })
        System.setProperty("firestore.data", file.path)
    }

    /**
     * u1's profile, making t1 the active team; nothingIsDrawnWithoutSignInOrProfile shows that
     * without a profile nothing is drawn.
     */
    private val user = "users/u1" to """"activeTeamId": "t1", "calendarStartWeekOn": 7"""

    /**
     * An open to-do (status 1) of u1 with parentTaskId root, created three days ago; extra is
     * spliced after the last field, so it must open with a comma.
     */
    private fun todo(id: String, title: String, status: Int = 1, extra: String = "") = "teams/t1/tasks/$id" to
        """"type": "todo", "parentTaskId": "root", "status": $status, "title": "$title", "createdUid": "u1",
           "created": ${at(-3 * day)}, "updated": ${at(-day)} $extra"""

    /**
     * One team with each case: an open to-do, a done one (status 4), u2's private to-do and event,
     * a timed event assigned to u1, an all-day event, a shift task whose hours come from shift
     * type s1, and the weekly Walk.
     */
    private fun family() = seed(user,
        "teams/t1/members/m1" to """"uid": "u1", "colorNumber": 3""",
        "teams/t1/shift_table_types/s1" to """"uid": "u1", "type": 1, "startDate": "2026-12-01T06:00:00Z", "endDate": "2026-12-01T14:00:00Z"""",
        todo("milk", "Buy milk"),
        todo("chore", "Old chore", status = 4),
        todo("secret", "Secret", extra = """, "isPrivate": true, "createdUid": "u2""""),
        "teams/t1/tasks/dentist" to """"type": "event", "title": "Dentist", "assigneeIds": ["u1"],
            "dueDate": ${at(10)}, "startDate": ${at(10)}, "endDate": ${at(70)}""",
        "teams/t1/tasks/party" to """"type": "event", "title": "Party", "isAllDay": true,
            "dueDate": ${at(15)}, "startDate": ${at(15)}, "endDate": ${at(75)}""",
        "teams/t1/tasks/gift" to """"type": "event", "title": "Gift", "isPrivate": true, "createdUid": "u2",
            "dueDate": ${at(10)}, "startDate": ${at(10)}, "endDate": ${at(70)}""",
        "teams/t1/tasks/shift" to """"type": "shift_table", "title": "Early shift", "assigneeIds": ["u1"],
            "shiftTableType": 1, "dueDate": ${at(0)}, "startDate": ${at(0)}""", walk())

    /**
     * Repeats weekly on all seven days from 40 days ago at now + 20 minutes, one hour long, with
     * tomorrow's occurrence listed as an exception; today's occurrence is at label(20).
     */
    private fun walk() = "teams/t1/tasks/walk" to """"type": "event", "title": "Walk", "repeatType": "TYPE_EveryWeek",
            "recurrenceRule": "FREQ=WEEKLY", "repeatWeeks": [1, 2, 3, 4, 5, 6, 7], "repeatDate": ${at(20 - 40 * day)},
            "recurrenceExceptionDates": [${at(20 + day)}],
            "dueDate": ${at(20 - 40 * day)}, "startDate": ${at(20 - 40 * day)}, "endDate": ${at(80 - 40 * day)}"""

    /**
     * Runs the work posted to the main looper, such as click and broadcast handling, before the
     * test checks the result.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showsOpenTodosAndComingEvents() {
        family()
        // The widget fills its rows after reading the store, so the lines are polled until some
        // appear.
        val lines = waitFor(addWidget()) { it.isNotEmpty() }
        // To-dos come first, then events by start: the shift at 0 with s1's 6:00 ~ 14:00 (the task
        // itself has no end), Dentist at +10, Party at +15 shown by date and All day, and today's
        // Walk at +20. The done chore, u2's private Secret and Gift are left out.
        assertEquals(listOf("to-do: Buy milk", "event: ${label(0, "M/d")} 6:00 ~ 14:00 | Early shift",
            "event: ${label(10)} ~ ${label(70, "H:mm")} | Dentist", "event: ${label(15, "M/d")} All day | Party",
            "event: ${label(20)} ~ ${label(80, "H:mm")} | Walk"), lines.take(5))
        // The exception date removes tomorrow's Walk.
        assertFalse(lines.any { it.startsWith("event: ${label(20 + day)} ") })
        // Only six event rows exist, so after the four events above, the last two rows are later
        // Walk days, each ending at the same clock time.
        assertTrue(lines.drop(5).all { it.endsWith(" ~ ${label(80, "H:mm")} | Walk") })
        // seed replaces the whole store, so this widget finds no to-dos and only the yearly Yoga,
        // whose first date is today at +30.
        seed(user, "teams/t1/tasks/yoga" to """"type": "event", "title": "Yoga", "repeatType": "TYPE_EveryYear",
            "recurrenceRule": "FREQ=YEARLY", "repeatDate": ${at(30)}, "dueDate": ${at(30)}, "startDate": ${at(30)}, "endDate": ${at(90)}""")
        assertEquals(listOf("No open to-dos", "event: ${label(30)} ~ ${label(90, "H:mm")} | Yoga"), waitFor(addWidget()) { it.isNotEmpty() })
        // Walk and six one-off Later events at +40 to +45 are more than the six rows; index 0 is
        // the empty to-do label, and Walk's +20 occurrence must lead the events, ahead of every
        // Later one.
        seed(user, walk(), *Array(6) { "teams/t1/tasks/later$it" to """"type": "event", "title": "Later", "dueDate": ${at(40L + it)}, "startDate": ${at(40L + it)}""" })
        assertEquals("event: ${label(20)} ~ ${label(80, "H:mm")} | Walk", waitFor(addWidget()) { it.isNotEmpty() }[1])
    }

    @Test
    fun emptyListsShowTheirLabels() {
        // Only the profile: no tasks at all gives both empty labels and no rows.
        seed(user)
        assertEquals(listOf("No open to-dos", "No coming events"), waitFor(addWidget()) { it.isNotEmpty() })
    }

    @Test
    fun atMostTenTodosAreDrawn() {
        // Twelve open to-dos, but the rows read go only up to task_view_10.
        seed(user, *Array(12) { todo("t$it", "Chore $it") })
        assertEquals(10, waitFor(addWidget()) { it.isNotEmpty() }.count { it.startsWith("to-do: ") })
    }

    @Test
    fun nothingIsDrawnWithoutSignInOrProfile() {
        family()
        // With no uid nobody is signed in; each waitFor here runs its full five seconds, because
        // its check never passes.
        System.clearProperty("firebase.uid")
        assertEquals(listOf<String>(), waitFor(addWidget()) { it.isNotEmpty() })
        // A signed-in uid with no users/nobody document also draws nothing.
        System.setProperty("firebase.uid", "nobody")
        assertEquals(listOf<String>(), waitFor(addWidget()) { it.isNotEmpty() })
    }

    @Test
    fun tickingATodoOffWritesStatus4AndRedraws() {
        family()
        val id = addWidget()
        waitFor(id) { "to-do: Buy milk" in it }
        // task_circle_1 is the tick circle of the first to-do row, here Buy milk.
        view(id).findViewById<View>(R.id.task_circle_1)!!.performClick()
        idle()
        // Buy milk was the only open visible to-do, so after the redraw the empty label comes
        // first.
        assertEquals("No open to-dos", waitFor(id) { "to-do: Buy milk" !in it }.first())
        val task = Firebase.firestore.collection("teams").document("t1").collection("tasks").document("milk").get()
        assertEquals(4L, task.result.data!!["status"])
    }

    @Test
    fun selectingADateStoresItAndTheTime() {
        seed(user)
        val before = System.currentTimeMillis()
        // The broadcast names the widget class directly; idle() then delivers it.
        app.sendBroadcast(Intent("familylog.widget.selected").setClass(app, FamilylogShortWidget::class.java)
            .putExtra("strSelectedDate", "2026-12-24"))
        idle()
        // Mode 0 is Context.MODE_PRIVATE.
        val preferences = app.getSharedPreferences("group.app.rennebex.calendar", 0)
        assertEquals("2026-12-24", preferences.getString("strSelectedDate", null))
        // setDate must be the time of handling, between the reading taken before the broadcast and
        // now.
        assertTrue(preferences.getLong("setDate", 0) in before..System.currentTimeMillis())
    }

    @Test
    fun tappingTheWidgetOpensTheApp() {
        family()
        val id = addWidget()
        waitFor(id) { it.isNotEmpty() }
        // widget_container is the tap target that covers the whole widget.
        view(id).findViewById<View>(R.id.widget_container)!!.performClick()
        idle()
        // Robolectric records started activities instead of launching them; the next one must be
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun fetchTasksKeepsOpenVisibleTodosDueInTheGridLast() {
        seed(user,
            todo("late", "late", extra = """, "dueDate": "2026-12-20T08:00:00Z""""),
            todo("early", "early", extra = """, "dueDate": "2026-11-30T08:00:00Z""""),
            todo("outside", "outside", extra = """, "dueDate": "2027-02-01T08:00:00Z""""),
            todo("undated", "undated"),
            todo("sub", "sub", extra = """, "parentTaskId": "late""""),
            todo("done", "done", status = 4),
            todo("secret", "secret", extra = """, "isPrivate": true, "createdUid": "u2""""))
        // The December 2026 grid runs from 2026-11-29 to 2027-01-02 when weeks start on Sunday.
        // sub (a child of late), done and u2's private secret are dropped; outside (due in
        // February) and undated come first, then early (Nov 30) and late (Dec 20) by due date.
        val tasks = runBlocking { widget.fetchTasks("t1", "u1", utc("2026-12-16T12:00:00Z"), true) }
        assertEquals(listOf("outside", "undated", "early", "late"), tasks.map { it.title })
    }

    @Test
    fun fetchEventsCountsTheGridsFirstAndLastDayWhole() {
        seed(user,
            "teams/t1/tasks/dinner" to """"type": "event", "title": "Dinner", "dueDate": "2027-07-31T18:00:00Z"""",
            "teams/t1/tasks/shift" to """"type": "shift_table", "title": "Early shift", "dueDate": "2027-08-01T06:00:00Z"""")
        // July 2027 starts on a Thursday and ends on a Saturday, so a Sunday-started grid runs
        // 2027-06-27 to 2027-07-31, and Dinner at 18:00 on its last day is in while the Aug 1
        // shift is not. August's grid starts on that Sunday, so the 06:00 shift counts and Dinner
        // does not.
        fun titles(date: String) = runBlocking { widget.fetchEvents("t1", "u1", utc(date), true) }.map { it.title }
        assertEquals(listOf("Dinner"), titles("2027-07-31T09:00:00Z"))
        assertEquals(listOf("Early shift"), titles("2027-08-01T09:00:00Z"))
    }

    @Test
    fun fetchEventsReadsTimesInTheDocumentsZone() {
        // Tokyo is UTC+9 all year: Lunch at 03:00Z, which names the zone, reads 12:00, and Tea at
        // 06:00Z, which names none, reads 15:00 in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        seed(user,
            "teams/t1/tasks/lunch" to """"type": "event", "title": "Lunch", "timezone": "Asia/Tokyo", "dueDate": "2027-07-20T03:00:00Z", "startDate": "2027-07-20T03:00:00Z"""",
            "teams/t1/tasks/tea" to """"type": "event", "title": "Tea", "dueDate": "2027-07-21T06:00:00Z", "startDate": "2027-07-21T06:00:00Z"""")
        val events = runBlocking { widget.fetchEvents("t1", "u1", utc("2027-07-15T09:00:00Z"), true) }
        assertEquals(listOf("Lunch 12:00", "Tea 15:00"), events.map { "${it.title} ${widget.formatTime(it.startDate!!)}" })
    }

    /**
     * An event with no colour, tag or assignees and shift type 1; each colour case gives
     * createTask this task with the fields that case sets.
     */
    private val base = Task2("x", "event", "X", 1L, "u1", "t1", listOf(), null, "", null, null, null, null, 1L, "",
        listOf(), "", listOf(), null, 1L, null, null, null, false, null)

    @Test
    fun colourComesFromTaskTagShiftTypeOrAssignees() {
        val members = listOf(LabelEntry("m1", "u1", 3L), LabelEntry("m2", "u2", 7L))
        val shiftTypes = listOf(TaskSummary("s0", "u2", null, 2L, null, null, 30L, false),
            TaskSummary("s1", "u1", null, 2L, null, null, 21L, false))
        val tags = listOf(TaskVersion("tag1", 12L), TaskVersion("tag2", null))
        fun colour(task: Task2) = widget.getTaskColorNumber(task, members, shiftTypes, tags)
        // The task's own colour, 5, comes first, even when it has an assignee.
        assertEquals(5, colour(widget.createTask(base, colorNumber = 5L, assigneeIds = listOf("u1"))))
        // A to-do takes its tag's colour.
        assertEquals(12, colour(widget.createTask(base, type = "todo", tagId = "tag1")))
        // A tag without a colour gives 13.
        assertEquals(13, colour(widget.createTask(base, type = "todo", tagId = "tag2")))
        // A shift takes the colour of the shift type that matches both its type and an assignee's
        // uid: s1 of u1, not s0.
        assertEquals(21, colour(widget.createTask(base, type = "shift_table", shiftTableType = 2L, assigneeIds = listOf("u1"))))
        // With no assignee, the first shift type of that type, s0, is used.
        assertEquals(30, colour(widget.createTask(base, type = "shift_table", shiftTableType = 2L)))
        // A single assignee gives that member's colour.
        assertEquals(7, colour(widget.createTask(base, assigneeIds = listOf("u2"))))
        // An assignee who is not a member gives 19.
        assertEquals(19, colour(widget.createTask(base, assigneeIds = listOf("u9"))))
        // Several assignees give 17.
        assertEquals(17, colour(widget.createTask(base, assigneeIds = listOf("u1", "u2"))))
        // No assignee, colour or tag gives 16.
        assertEquals(16, colour(base))
    }

    @Test
    fun darkOrLightFromTheProfileElseTheSystem() {
        // The profile's dark or light setting decides; with none set, the system night mode
        // decides, which is off by default and on after the +night qualifier.
        fun dark(mode: String?) = widget.isDarkMode(app, UserProfile("u1", null, "t1", null, null, null, mode))
        assertTrue(dark("dark"))
        assertFalse(dark("light"))
        assertFalse(dark(null))
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(dark(null))
        // light still wins when the system is in night mode.
        assertFalse(dark("light"))
    }

    @Test
    fun monthGridFillsWholeWeeksFromSundayOrMonday() {
        // The dates are read as UTC days; December 2026 begins on a Tuesday and March 2026 on a
        // Sunday.
        fun grid(year: Int, month: Int, sunday: Boolean) =
            widget.getMonthGridDates(utc("$year-${"%02d".format(month)}-16T12:00:00Z"), sunday).map { it.toInstant().toString().take(10) }
        // Sunday start: from Sunday 2026-11-29 to Saturday 2027-01-02, five weeks.
        assertEquals(listOf("2026-11-29", "2027-01-02", "35"), grid(2026, 12, true).let { listOf(it.first(), it.last(), "${it.size}") })
        assertEquals(listOf("2026-11-30", "2027-01-03", "35"), grid(2026, 12, false).let { listOf(it.first(), it.last(), "${it.size}") })
        assertEquals(listOf("2026-03-01", "2026-04-04", "35"), grid(2026, 3, true).let { listOf(it.first(), it.last(), "${it.size}") })
        // With a Monday start, March 1 (a Sunday) closes the week from Feb 23, and March 31 (a
        // Tuesday) needs the week up to April 5: six weeks, 42 dates.
        assertEquals(listOf("2026-02-23", "2026-04-05", "42"), grid(2026, 3, false).let { listOf(it.first(), it.last(), "${it.size}") })
    }

    @Test
    fun buildRecurrenceRuleForEachRepeatType() {
        val march10 = utc("2027-03-10T09:00:00Z")
        val until = utc("2027-06-30T09:00:00Z")
        // The fixed arguments are BYSETPOS 4, the date whose day and month are used, weekday 5 and
        // the weekday list 1, 3, 7; the outputs show 5 as FR and 1, 3, 7 as MO,WE,SU.
        fun rule(type: String, interval: Int = 1, until: Date? = null) =
            widget.buildRecurrenceRule(type, interval, 4, march10, 5, listOf(1, 3, 7), until)
        assertEquals("FREQ=DAILY;INTERVAL=2;", rule("TYPE_EveryDay", 2))
        // UNTIL keeps only the date of 2027-06-30T09:00Z, at midnight.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE,SU;UNTIL=20270630T000000Z", rule("TYPE_EveryWeek", until = until))
        // Weekdays ignore the list and always give MO to FR.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR;", rule("TYPE_Weekday"))
        // BYMONTHDAY comes from the day of March 10.
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=10;INTERVAL=3;", rule("TYPE_EveryMonth", 3))
        assertEquals("FREQ=MONTHLY;BYDAY=FR;BYSETPOS=4;INTERVAL=12;", rule("TYPE_WeekOfMonth", 12))
        assertEquals("FREQ=YEARLY;BYMONTHDAY=10;BYMONTH=3;INTERVAL=1;", rule("TYPE_EveryYear"))
        // Never gives an empty rule, which getOccurrences expands to no occurrences.
        assertEquals("", rule("TYPE_Never"))
    }
}
