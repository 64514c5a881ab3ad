/*
 * Tests RecurrenceRules.getOccurrences without Robolectric. Each case expands a rule string for a
 * one-hour series from its start, either unbounded or clipped to a from/to range of whole days. It
 * compares the occurrence starts, formatted as yyyy-MM-dd HH:mm. The default zone and the shared
 * formatter are set to UTC before each test; one test moves both to Tokyo to check that clock
 * times are kept. The cases cover each FREQ with INTERVAL, COUNT, UNTIL, BYDAY, BYMONTHDAY,
 * BYMONTH and BYSETPOS.
 */
package app.rennebex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class RecurrenceRulesTest {
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm")

    @Before
    fun utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        format.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Ten characters means a date alone, read as midnight.
     */
    private fun d(text: String): Date = format.parse(if (text.length == 10) "$text 00:00" else text)

    /** Occurrences of a one-hour series as "yyyy-MM-dd HH:mm", in a range of whole days or unbounded. */
    private fun occurrences(rule: String, seriesStart: String, from: String? = null, to: String? = null): List<String> =
        RecurrenceRules.getOccurrences(rule, d(seriesStart), 3_600_000L, from?.let(::d), to?.let(::d)).map(format::format)

    @Test
    fun expandsEachFrequency() {
        assertEquals(listOf("2026-12-01 09:00", "2026-12-02 09:00", "2026-12-03 09:00"),
            occurrences("FREQ=DAILY;COUNT=3", "2026-12-01 09:00"))
        // Mondays and Wednesdays from Monday Dec 7; COUNT=4 ends on the Wednesday of the next
        // week.
        assertEquals(listOf("2026-12-07 10:00", "2026-12-09 10:00", "2026-12-14 10:00", "2026-12-16 10:00"),
            occurrences("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE;COUNT=4", "2026-12-07 10:00"))
        assertEquals(listOf("2027-01-15 10:00", "2027-02-15 10:00", "2027-03-15 10:00"),
            occurrences("FREQ=MONTHLY;BYMONTHDAY=15;COUNT=3", "2027-01-15 10:00"))
        assertEquals(listOf("2027-03-10 10:00", "2028-03-10 10:00"),
            occurrences("FREQ=YEARLY;BYMONTHDAY=10;BYMONTH=3;COUNT=2", "2027-03-10 10:00"))
    }

    @Test
    fun dailyUntilAndIntervalJumpToTheVisibleRange() {
        // Every other day from Nov 1 reaches Nov 29, then Dec 1, 3, 5, 7, 9; the range from Dec 4
        // to Dec 10 at midnight keeps 5, 7 and 9.
        assertEquals(listOf("2026-12-05 09:00", "2026-12-07 09:00", "2026-12-09 09:00"),
            occurrences("FREQ=DAILY;INTERVAL=2;UNTIL=20270131T000000Z", "2026-11-01 09:00", "2026-12-04", "2026-12-10"))
        // Seven-day steps from Monday Nov 2 reach Nov 30, then Dec 7 to Dec 28 inside December.
        assertEquals(listOf("2026-12-07 09:00", "2026-12-14 09:00", "2026-12-21 09:00", "2026-12-28 09:00"),
            occurrences("FREQ=DAILY;INTERVAL=7;UNTIL=20270131T000000Z", "2026-11-02 09:00", "2026-12-01", "2026-12-31"))
        // UNTIL at midnight of Dec 31 still admits 09:00 that day, so its whole day counts.
        assertEquals(listOf("2026-12-30 09:00", "2026-12-31 09:00"),
            occurrences("FREQ=DAILY;INTERVAL=1;UNTIL=20261231T000000Z", "2026-11-02 09:00", "2026-12-30", "2027-01-05"))
        // COUNT runs from the series start: the three days end on Nov 4, before the range.
        assertEquals(listOf<String>(), occurrences("FREQ=DAILY;COUNT=3", "2026-11-02 09:00", "2026-12-01", "2026-12-31"))
        // Dec 1 and 2 use up two of the five even though they fall before the range.
        assertEquals(listOf("2026-12-03 10:00", "2026-12-04 10:00", "2026-12-05 10:00"),
            occurrences("FREQ=DAILY;COUNT=5", "2026-12-01 10:00", "2026-12-03", "2026-12-31"))
    }

    @Test
    fun weeklyFollowsEachSelectedDayAndTheInterval() {
        // The empty part between ;; is tolerated; Jan 9 2027 is a Saturday, so the last weekday is
        // Jan 8, and Dec 25 and Jan 1 are kept.
        val weekdays = "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR;;UNTIL=20270109T000000Z"
        val expected = listOf("2026-12-14", "2026-12-15", "2026-12-16", "2026-12-17", "2026-12-18", "2026-12-21",
            "2026-12-22", "2026-12-23", "2026-12-24", "2026-12-25", "2026-12-28", "2026-12-29", "2026-12-30",
            "2026-12-31", "2027-01-01", "2027-01-04", "2027-01-05", "2027-01-06", "2027-01-07", "2027-01-08").map { "$it 10:00" }
        assertEquals(expected, occurrences(weekdays, "2026-12-14 10:00", "2026-11-29", "2027-01-09"))
        // A start in October adds the range's weekdays that fall before Dec 14.
        val fromOctober = occurrences(weekdays, "2026-10-05 10:00", "2026-11-29", "2027-01-09")
        assertEquals(listOf("2026-11-30 10:00", "2026-12-01 10:00", "2026-12-02 10:00", "2026-12-03 10:00",
            "2026-12-04 10:00", "2026-12-07 10:00", "2026-12-08 10:00", "2026-12-09 10:00", "2026-12-10 10:00",
            "2026-12-11 10:00") + expected, fromOctober)
        assertEquals(listOf("2026-12-07 10:00", "2026-12-14 10:00", "2026-12-21 10:00", "2026-12-28 10:00"),
            occurrences("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO;UNTIL=20270131T000000Z", "2026-11-02 10:00", "2026-12-01", "2026-12-31"))
        // Fortnights keep the series start's phase: Tuesdays Nov 3 and 17, then Dec 1, 15 and 29.
        assertEquals(listOf("2026-12-01 10:00", "2026-12-15 10:00", "2026-12-29 10:00"),
            occurrences("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU;UNTIL=20270131T000000Z", "2026-11-03 10:00", "2026-11-29", "2027-01-09"))
        // The Tuesday and Friday of Dec 1's week, then the Tuesday two weeks on.
        assertEquals(listOf("2026-12-01 10:00", "2026-12-04 10:00", "2026-12-15 10:00"),
            occurrences("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,FR;COUNT=3", "2026-12-01 10:00"))
    }

    @Test(timeout = 10_000)
    fun monthlyByMonthDaySkipsShortMonthsAndJumpsToTheRange() {
        // Months without a 31st are skipped, not moved to their last day.
        assertEquals(listOf("2027-01-31 10:00", "2027-03-31 10:00", "2027-05-31 10:00"),
            occurrences("FREQ=MONTHLY;BYMONTHDAY=31;COUNT=3", "2027-01-31 10:00"))
        // From Oct 31, within Nov 29 to Jan 9: November has no 31st and Jan 31 comes after UNTIL.
        assertEquals(listOf("2026-12-31 10:00"),
            occurrences("FREQ=MONTHLY;BYMONTHDAY=31;INTERVAL=1;;UNTIL=20270109T000000Z", "2026-10-31 10:00", "2026-11-29", "2027-01-09"))
        // -1 is the month's last day.
        assertEquals(listOf("2027-02-28 10:00"), occurrences("FREQ=MONTHLY;BYMONTHDAY=-1;COUNT=1", "2027-02-01 10:00"))
        // With neither COUNT nor UNTIL, only the range ends the series.
        assertEquals(listOf("2027-06-15 10:00"),
            occurrences("FREQ=MONTHLY;BYMONTHDAY=15;INTERVAL=1", "2027-01-15 10:00", "2027-06-01", "2027-06-30"))
        // Every third month from January; UNTIL May 1 stops the series after April.
        assertEquals(listOf("2027-01-15 10:00", "2027-04-15 10:00"),
            occurrences("FREQ=MONTHLY;BYMONTHDAY=15;INTERVAL=3;UNTIL=20270501T000000Z", "2027-01-15 10:00"))
    }

    @Test(timeout = 10_000)
    fun monthlyAndYearlyBySetPosCountFromEitherEnd() {
        // January 2027 starts on a Friday, so its Tuesdays are the 5th, 12th and so on, and the
        // second is the 12th.
        assertEquals(listOf("2027-01-12 10:00", "2027-02-09 10:00", "2027-03-09 10:00"),
            occurrences("FREQ=MONTHLY;BYDAY=TU;BYSETPOS=2;COUNT=3", "2027-01-01 10:00"))
        // Negative positions count from the month's end: the last Friday is Jan 29 and the one
        // before it Jan 22.
        assertEquals(listOf("2027-01-29 10:00", "2027-02-26 10:00", "2027-03-26 10:00"),
            occurrences("FREQ=MONTHLY;BYDAY=FR;BYSETPOS=-1;COUNT=3", "2027-01-01 10:00"))
        assertEquals(listOf("2027-01-22 10:00", "2027-02-19 10:00", "2027-03-19 10:00"),
            occurrences("FREQ=MONTHLY;BYDAY=FR;BYSETPOS=-2;COUNT=3", "2027-01-01 10:00"))
        assertEquals(listOf("2027-10-31 10:00", "2028-10-29 10:00"),
            occurrences("FREQ=YEARLY;BYDAY=SU;BYSETPOS=-1;BYMONTH=10;COUNT=2", "2027-10-31 10:00"))
        assertEquals(listOf("2027-11-25 10:00", "2028-11-23 10:00"),
            occurrences("FREQ=YEARLY;BYDAY=TH;BYSETPOS=4;BYMONTH=11;COUNT=2", "2027-11-01 10:00"))
        // A start of Jan 10 gives the same dates as a start of Nov 1: the first occurrence is the
        // first match on or after the start.
        assertEquals(listOf("2027-11-25 10:00", "2028-11-23 10:00"),
            occurrences("FREQ=YEARLY;BYDAY=TH;BYSETPOS=4;BYMONTH=11;COUNT=2", "2027-01-10 10:00"))
    }

    @Test
    fun yearlyByMonthDayHonoursLastDayIntervalAndRange() {
        // In the leap year 2028, the last day of February is the 29th.
        assertEquals("2028-02-29 10:00", occurrences("FREQ=YEARLY;BYMONTHDAY=-1;BYMONTH=2;COUNT=2", "2028-02-29 10:00").first())
        assertEquals(listOf("2026-03-10 10:00", "2028-03-10 10:00", "2030-03-10 10:00"),
            occurrences("FREQ=YEARLY;BYMONTHDAY=10;BYMONTH=3;INTERVAL=2;UNTIL=20310101T000000Z", "2026-03-10 10:00"))
        // 2029 is off the two-year phase that starts in 2026, so only 2030 falls in the range.
        assertEquals(listOf("2030-03-10 10:00"),
            occurrences("FREQ=YEARLY;BYMONTHDAY=10;BYMONTH=3;INTERVAL=2", "2026-03-10 10:00", "2029-01-01", "2030-12-31"))
        // Jan 5 2026 is before the Mar 10 start, so the series begins in 2027.
        assertEquals(listOf("2027-01-05 10:00", "2028-01-05 10:00"),
            occurrences("FREQ=YEARLY;BYMONTHDAY=5;BYMONTH=1;COUNT=2", "2026-03-10 10:00"))
        // A range that opens before the series start yields nothing earlier than the start.
        assertEquals(listOf("2027-03-10 10:00"),
            occurrences("FREQ=YEARLY;BYMONTHDAY=10;BYMONTH=3;INTERVAL=1", "2027-03-10 10:00", "2025-01-01", "2027-12-31"))
    }

    @Test
    fun dailyAndWeeklyKeepTheClockTimeOutsideUtc() {
        // With the zone and the formatter both in Tokyo, the texts are Tokyo clock times: 03:00
        // there is 18:00 UTC the day before, and the series must keep 03:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        format.timeZone = TimeZone.getDefault()
        assertEquals(listOf("2026-12-01 03:00", "2026-12-02 03:00", "2026-12-03 03:00"),
            occurrences("FREQ=DAILY;INTERVAL=1;COUNT=3", "2026-12-01 03:00"))
        assertEquals(listOf("2026-12-05 09:00", "2026-12-07 09:00", "2026-12-09 09:00"),
            occurrences("FREQ=DAILY;INTERVAL=2;UNTIL=20270131T000000Z", "2026-11-01 09:00", "2026-12-04", "2026-12-10"))
        assertEquals(listOf("2026-12-07 23:30", "2026-12-09 23:30", "2026-12-14 23:30", "2026-12-16 23:30"),
            occurrences("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE;COUNT=4", "2026-12-07 23:30"))
        val mondays = occurrences("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO;COUNT=300", "2026-12-07 10:00")
        // 300 Mondays from 2026-12-07 end 299 weeks later, on 2032-08-30, still at 10:00.
        assertEquals(listOf("300", "2032-08-30 10:00"), listOf("${mondays.size}", mondays.last()))
    }

    @Test
    fun emptyRuleGivesNothingAndWeeklyNeedsByDay() {
        // An empty rule has no occurrences.
        assertEquals(listOf<String>(), occurrences("", "2026-12-01 09:00"))
        // A weekly rule with an empty BYDAY must throw IllegalArgumentException.
        assertTrue(runCatching { occurrences("FREQ=WEEKLY;INTERVAL=1;BYDAY=;COUNT=2", "2026-12-01 09:00") }
            .exceptionOrNull() is IllegalArgumentException)
    }
}
