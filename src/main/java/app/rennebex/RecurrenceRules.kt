/*
 * Expands an iCalendar-style recurrence rule string into a list of occurrence start dates, which
 * can be limited to a visible window from start to end. getOccurrences picks a frequency handler
 * by substring. Each handler splits the rule with splitByDelimiters and reads values by fixed
 * position from extractRuleFields. It then bounds the series by COUNT or UNTIL, jumps ahead toward
 * the window, and steps by the interval while reapplying the series start's time of day.
 * isAppointmentVisible and overlapsRange decide, at calendar-day granularity, whether an
 * occurrence lasting duration milliseconds touches the window. All calendar arithmetic uses the
 * JVM default time zone, except parseUtcDate, which reads UNTIL's date on a UTC calendar.
 */
package app.rennebex

import app.task.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no state of its own: every member is in the companion object and is called statically.
 * Calendars built with Calendar.getInstance start from the current moment, so any field a method
 * does not set keeps the value of the call time.
 */
class RecurrenceRules {
    companion object {
        /**
         * Checks DAILY, WEEKLY, MONTHLY and YEARLY as substrings in that order, and the first
         * match wins. An empty rule, or one with none of these words, yields an empty list. Window
         * filtering applies only when both start and end are non-null; otherwise every generated
         * occurrence is returned. A null duration becomes 0 here for daily and weekly, while the
         * monthly and yearly handlers default it themselves.
         */
        fun getOccurrences(rRule: String, recurrenceStartDate: Date, duration: Long?, start: Date?, end: Date?): List<Date> {
            if (rRule.isEmpty()) {
                return emptyList()
            }

            return if (rRule.contains("DAILY")) {
                val dur = duration ?: 0L
                getDailyOccurrences(rRule, recurrenceStartDate, dur, start, end)
            } else if (rRule.contains("WEEKLY")) {
                val dur = duration ?: 0L
                getWeeklyOccurrences(rRule, recurrenceStartDate, dur, start, end)
            } else if (rRule.contains("MONTHLY")) {
                getMonthlyOccurrences(rRule, recurrenceStartDate, duration, start, end)
            } else if (rRule.contains("YEARLY")) {
                getYearlyOccurrences(rRule, recurrenceStartDate, duration, start, end)
            } else {
                emptyList()
            }
        }

        /**
         * Generates every interval-th day at the series start's time of day. With a window, COUNT
         * or UNTIL is first turned into a last-occurrence date. The iterator then jumps to the
         * last on-rhythm day at or before the visible start, and the loop runs to the earlier of
         * that limit and the window's last day. Without a window it emits the first COUNT days, or
         * all days through UNTIL; with neither key it emits nothing, because number is 0 and
         * effectiveUntil is null.
         */
        fun getDailyOccurrences(rRule: String, recurrenceStartDate: Date, duration: Long, start: Date?, end: Date?): List<Date> {
            var outPut = mutableListOf<Date>()
            var ruleArray: List<String> = listOf()
            var number = 0
            var interval = 0
            var until: Date? = null

            val calUntil = Calendar.getInstance()
            // The window end is widened to 23:59:59 of its day, so occurrences later on that last
            // day still fall inside the range.
            val endOfday = if (end != null) {
                calUntil.time = end
                calUntil.set(Calendar.HOUR_OF_DAY, 23)
                calUntil.set(Calendar.MINUTE, 59)
                calUntil.set(Calendar.SECOND, 59)
                calUntil.time
            } else {
                null
            }

            // Early exit if appointment starts after visible range
            if (endOfday != null && recurrenceStartDate > endOfday) {
                return outPut
            }

            // Rule Array: Split Rule String
            var delimiters = listOf('=', ';', ',')
            // An empty list comes only from an empty rule. getOccurrences already returns early
            // for that, so this guard matters only for direct callers.
            ruleArray = splitByDelimiters(rRule, delimiters)
            if (ruleArray.isEmpty()) return outPut
            
            val ruleFields = extractRuleFields(ruleArray)
            // COUNT's value sits at position 0. Without COUNT it is empty and number becomes 0,
            // which switches off the count clause of the main loop. INTERVAL is read only when the
            // key appears, and a non-numeric value falls back to 1.
            number = ruleFields[0].toIntOrNull() ?: 0
            interval = if (rRule.contains("INTERVAL")) ruleFields[8].toIntOrNull() ?: 1 else 1
            
            val calNow = Calendar.getInstance()
            calNow.time = recurrenceStartDate
            // These clock fields are reapplied to every generated date, so the wall-clock time
            // stays fixed even when a DST change lies between occurrences.
            val hour = calNow.get(Calendar.HOUR_OF_DAY)
            val minute = calNow.get(Calendar.MINUTE)
            val second = calNow.get(Calendar.SECOND)

            // Handle UNTIL keyword
            if (rRule.contains("UNTIL")) {
                // UNTIL's value is at position 10. The latest possible end is the UNTIL day at the
                // series time plus duration. If the visible start lies on a later day, no
                // occurrence can reach the window.
                until = parseUntilDate(ruleFields[10])
                
                // Early exit if appointment ends before visible range
                if (start != null && endOfday != null) {
                    val calTmp = Calendar.getInstance()
                    calTmp.time = until!!
                    calTmp.set(Calendar.HOUR_OF_DAY, hour)
                    calTmp.set(Calendar.MINUTE, minute)
                    calTmp.set(Calendar.SECOND, second)
                    val first = calTmp.time
                    val endDate = Date(first.time + duration)
                    
                    if (start > endDate && !isSameDay(start, endDate)) {
                        return outPut
                    }
                }
            } else if (rRule.contains("COUNT")) {
                // The last occurrence lies (COUNT − 1) × interval days after the first. COUNT=5
                // with INTERVAL=2 gives 8 days, so a Monday series ends on the Tuesday of the
                // following week.
                val addDays = (number - 1) * interval
                until = addDaysAtTime(recurrenceStartDate, addDays, hour, minute, second)
                
                // Early exit if appointment ends before visible range
                if (start != null && endOfday != null) {
                    if (start > until && !isSameDay(start, until)) {
                        return outPut
                    }
                }
            }

            // Effective until: if we have a visible range and until is null/far away, use endOfday
            val effectiveUntil = if (start != null && endOfday != null && (until == null || until > endOfday)) {
                endOfday
            } else {
                until
            }

            // Without a window, or when the series starts inside it, iteration begins at the
            // series start itself.
            var dateIterator = recurrenceStartDate

            // Jump to the visible start
            if (start != null && endOfday != null && recurrenceStartDate < start) {
                // Both dates are moved to 00:00:00, so the difference below counts calendar days
                // whatever the times of day are.
                val cal1 = Calendar.getInstance()
                cal1.time = recurrenceStartDate
                // Set times to midnight
                cal1.set(Calendar.HOUR_OF_DAY, 0)
                cal1.set(Calendar.MINUTE, 0)
                cal1.set(Calendar.SECOND, 0)
                val startNormalized = cal1.time

                val cal2 = Calendar.getInstance()
                cal2.time = start
                cal2.set(Calendar.HOUR_OF_DAY, 0)
                cal2.set(Calendar.MINUTE, 0)
                cal2.set(Calendar.SECOND, 0)
                val midnightStart = cal2.time

                // getDstAdjustedDuration corrects for an hour gained or lost between the two
                // midnights, so the division yields whole days. Across a spring-forward change the
                // raw gap is 23 hours, which plain division would floor to 0. Example: with
                // interval 3 and a visible start 10 days after the series start, missed = 1, so
                // the iterator goes back to day 9, the last day on the three-day rhythm.
                val diffDays = (getDstAdjustedDuration(startNormalized, midnightStart) / (24 * 60 * 60 * 1000L)).toInt()
                val missed = diffDays % interval

                // When diffDays is a whole multiple of interval, the visible start day is itself
                // on the rhythm. Otherwise the iterator steps back by the remainder to the last
                // day that is.
                if (missed == 0) {
                    val calStart = Calendar.getInstance()
                    calStart.time = start
                    calStart.set(Calendar.HOUR_OF_DAY, hour)
                    calStart.set(Calendar.MINUTE, minute)
                    calStart.set(Calendar.SECOND, second)
                    dateIterator = calStart.time
                } else {
                    dateIterator = addDaysAtTime(midnightStart, -missed, hour, minute, second)
                }
            }

            // Main Loop
            var iterations = 0
            // Without a range, runs until number iterations have been done; with one, COUNT is
            // already in effectiveUntil, since iterations count from the jump point. Either way it
            // runs while the iterator is on or before the effectiveUntil day.
            while ((iterations < number && start == null) || (effectiveUntil != null && (dateIterator.before(effectiveUntil) || isSameDay(dateIterator, effectiveUntil)))) {
                // The jump point can fall before the visible start, so each date is still tested.
                // An occurrence that began earlier but whose duration reaches into the window is
                // kept.
                if (start != null && endOfday != null) {
                    // Add occurrence if it's in the visible range
                    if (isAppointmentVisible(dateIterator, duration, start, endOfday)) {
                        outPut.add(dateIterator)
                    }
                    
                    // Break early if appointment starts after visible range
                    if (dateIterator > endOfday) break
                } else {
                    // If no range specified, add all
                    outPut.add(dateIterator)
                }

                // Always increment regardless of whether we added or not
                dateIterator = addDaysAtTime(dateIterator, interval, hour, minute, second)
                // Iterations count from the jump point, so the cap below allows at most 2000 steps
                // of interval days.
                iterations++

                if (iterations > 2000) { // Safety break
                    break
                }
            }

            return outPut
        }

        /**
         * Generates occurrences on the BYDAY weekdays in weeks that run Sunday to Saturday. It
         * walks one day at a time and, after each Saturday, skips the interval − 1 inactive weeks.
         * COUNT is turned into a last-occurrence date by week arithmetic. With a window, the
         * iterator jumps to a week boundary while count records the occurrences passed over, so
         * COUNT still applies from the series start. Throws IllegalArgumentException when the rule
         * has no BYDAY part, or when that part names none of SU to SA.
         */
        fun getWeeklyOccurrences(
            rRule: String, recurrenceStartDate: Date, duration: Long, start: Date?, end: Date?
        ): List<Date> {
            var dateIterator = recurrenceStartDate
            val outPut = mutableListOf<Date>()
            var until: Date? = null
            val calUntil = Calendar.getInstance()
            val endOfday = if (end != null) {
                calUntil.time = end
                calUntil.set(Calendar.HOUR_OF_DAY, 23)
                calUntil.set(Calendar.MINUTE, 59)
                calUntil.set(Calendar.SECOND, 59)
                calUntil.time
            } else {
                null
            }

            // Early exit if appointment starts after visible range
            if (start != null && endOfday != null && recurrenceStartDate.after(endOfday)) {
                return outPut
            }

            // Rule Array: Split Rule String
            val delimiters = listOf('=', ';', ',')
            // The index order matches Calendar.DAY_OF_WEEK − 1, so 0 is Sunday and 6 is Saturday;
            // all weekday arithmetic below uses this numbering.
            val weekdays =
                listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")
            val tmpRuleArray = splitByDelimiters(rRule, delimiters)
            if (tmpRuleArray.isEmpty()) return outPut // Early return if rule string is invalid

            val ruleFields = extractRuleFields(tmpRuleArray)

            // The BYDAY segment is found in the rule split only on ';', so its whole text, such as
            // BYDAY=MO,WE,FR, can be searched for every weekday code. extractRuleFields keeps only
            // the first value after BYDAY. weekDayIndex is the segment's position, or -1 when
            // there is none.
            val attributeRule = rRule.split(";")
            val weekdayIndices = findByDayRuleIndex(attributeRule)
            val weekDayIndex = weekdayIndices.getOrNull(1)?.toIntOrNull() ?: -1

            val cal = Calendar.getInstance()
            cal.time = recurrenceStartDate
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minute = cal.get(Calendar.MINUTE)
            val second = cal.get(Calendar.SECOND)

            // Max number of occurrences
            val number = ruleFields[0].toIntOrNull() ?: 0

            // Interval (default is 1)
            val interval =
                if (tmpRuleArray.size > 4 && rRule.contains("INTERVAL")) ruleFields[8].toIntOrNull()
                    ?: 1 else 1

            // Weekdays selected for this rule
            if (weekDayIndex == -1) {
                throw IllegalArgumentException("Invalid weekly recurrence rule")
            }

            // Each two-letter code found anywhere in the BYDAY segment selects its weekday, so
            // BYDAY=MO,WE,FR selects 1, 3 and 5.
            val selectedWeekdays = mutableListOf<Int>()
            weekdays.forEachIndexed { index, day ->
                if (attributeRule[weekDayIndex].contains(day)) {
                    selectedWeekdays.add(index)
                }
            }

            val selectedDays = selectedWeekdays.toList()
            if (selectedDays.isEmpty()) {
                throw IllegalArgumentException("Invalid weekly recurrence rule")
            }

            // This is the weekday of the series start, 0 for Sunday through 6 for Saturday. The
            // COUNT and fast-forward arithmetic measure the partial first week from here.
            val firstWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1

            // Handle UNTIL keyword
            if (rRule.contains("UNTIL")) {
                // As in the daily path, the latest possible end is the UNTIL day at the series
                // time plus duration.
                until = parseUntilDate(ruleFields[10])

                // Early exit if appointment ends before visible range
                if (start != null && endOfday != null) {
                    val calTmp = Calendar.getInstance()
                    calTmp.time = until!!
                    calTmp.set(Calendar.HOUR_OF_DAY, hour)
                    calTmp.set(Calendar.MINUTE, minute)
                    calTmp.set(Calendar.SECOND, second)
                    val first = calTmp.time
                    val endDate = Date(first.time + duration)

                    if (start.after(endDate) && !isSameDay(start, endDate)) {
                        return outPut
                    }
                }
            } else if (rRule.contains("COUNT")) {
                // Counts the occurrences left after the first, partial week: each selected day
                // from the start's weekday through Saturday uses up one. Example: a Monday start
                // with BYDAY=MO,WE and COUNT=4 leaves 2, which fills 1 complete week with no
                // remainder.
                var remainingOccurrences = number
                // Adjust for days in the first week before startDate
                for (day in firstWeekDay..6) {
                    if (selectedDays.contains(day)) {
                        remainingOccurrences--
                    }
                }

                val completeWeeks = remainingOccurrences / selectedDays.size
                val remainingDays = remainingOccurrences % selectedDays.size

                // Gives the days from the series start to the Sunday that opens the week after the
                // complete active weeks. 7 − firstWeekDay reaches the next Sunday, (interval − 1)
                // × 7 skips the inactive weeks, and each complete week adds 7 × interval. In the
                // example this is 7 × 1 + 6 = 13.
                val daysToAdd =
                        (completeWeeks * 7 * interval) + (7 - firstWeekDay + (interval - 1) * 7)

                // Places the last occurrence relative to that Sunday. A positive remainder
                // advances to the weekday of the remainder-th selected day in that week. A
                // negative remaining count means the whole series ends in the first week, so
                // selected days are counted from the start day instead. Otherwise the offset steps
                // back to the last selected weekday of the final complete week.
                val finalOffset = when {
                    remainingDays != 0 && remainingOccurrences > 0 -> {
                        // Positive remainder - progress forward through days
                        var remaining = remainingDays
                        var day = 0
                        while (day < 7 && remaining > 0) {
                            if (selectedDays.contains(day % 7)) {
                                remaining--
                            }
                            day++
                        }
                        // Here day is one past the weekday that used up the remainder. With
                        // COUNT=5 in the example, the remainder is 1 and Monday is reached at day
                        // 1, so the offset is 13 + 1 = 14, the Monday of the third week.
                        daysToAdd + (day - 1)
                    }
                    remainingDays != 0 && remainingOccurrences < 0 -> {
                        // Negative remainder - count selected days from the first week day
                        var remaining = number
                        var day = firstWeekDay
                        while (day < 7 && remaining > 0) {
                            if (selectedDays.contains(day)) {
                                remaining--
                            }
                            day++
                        }
                        // day − firstWeekDay − 1 is the distance from the start to the last
                        // counted day. COUNT=1 on a Monday start gives 0, which is the start
                        // itself.
                        var adjustedDaysToAdd = day - firstWeekDay - 1
                        if (adjustedDaysToAdd < 0) {
                            adjustedDaysToAdd = 0
                        }
                        adjustedDaysToAdd
                    }
                    else -> {
                        // No remainder - just go to last occurrence day and subtract interval
                        var lastDay = 0
                        // lastDay is 7 minus the weekday index of the latest selected day in a
                        // week: Wednesday (3) gives 4, and Saturday gives 1. In the example the
                        // offset becomes 13 − 4 = 9, the Wednesday of the second week, which is
                        // the fourth occurrence.
                        for (day in 1..7) {
                            if (selectedDays.contains((7 - day) % 7)) {
                                lastDay = day
                                break
                            }
                        }
                        daysToAdd - (lastDay + (interval - 1) * 7)
                    }
                }

                val cal2 = Calendar.getInstance()
                cal2.time = recurrenceStartDate
                // Adding DAY_OF_YEAR moves by calendar days in the default zone, so until keeps
                // the series start's time of day until it is widened below.
                cal2.add(Calendar.DAY_OF_YEAR, finalOffset)
                until = cal2.time

                val tmpEnd = Calendar.getInstance()
                tmpEnd.time = until
                tmpEnd.set(Calendar.HOUR_OF_DAY, 23)
                tmpEnd.set(Calendar.MINUTE, 59)
                tmpEnd.set(Calendar.SECOND, 59)
                val tmpEndTime = tmpEnd.time

                // Early exit if appointment ends before visible range
                if (start != null && endOfday != null && start.after(tmpEndTime) && !isSameDay(start, tmpEndTime)) {
                    return outPut
                }

                val tmpCal = Calendar.getInstance()
                tmpCal.time = until
                tmpCal.set(Calendar.HOUR_OF_DAY, 23)
                tmpCal.set(Calendar.MINUTE, 59)
                tmpCal.set(Calendar.SECOND, 59)
                // until becomes the end of the last occurrence's day. The loop compares exactly
                // against effectiveUntil, with no same-day test, so without this widening that
                // last occurrence would be dropped.
                until = tmpCal.time
            }

            // Effective until: if we have a visible range and until is null/far away, use endOfday
            val effectiveUntil = if (start != null && endOfday != null && (until == null || until.after(endOfday))) {
                endOfday
            } else {
                until
            }

            // Occurrences counted before the visible start
            var count = 0

            // Fast forward to the visible start
            if (start != null && endOfday != null) {
                // The jump runs only when the series starts before the visible start. totalDays is
                // measured from the start's midnight to the visible start in raw milliseconds and
                // floored to whole days.
                if (recurrenceStartDate.before(start)) {
                    val cal1 = Calendar.getInstance()
                    cal1.time = recurrenceStartDate
                    cal1.set(Calendar.HOUR_OF_DAY, 0)
                    cal1.set(Calendar.MINUTE, 0)
                    cal1.set(Calendar.SECOND, 0)

                    // Difference from the start of the first day, in whole days
                    val diffInMillis = start.time - cal1.time.time
                    val totalDays = diffInMillis / (24 * 60 * 60 * 1000)

                    // Calculate weeks and remaining days
                    var weekCount = 0
                    var dayCount = 0
                    // First walks the rest of the start week, from firstWeekDay to Saturday,
                    // counting the selected days that lie before the visible start. dayCount holds
                    // the number of days walked.
                    var currentDay = firstWeekDay

                    while (currentDay < 7 && totalDays > dayCount) {
                        if (selectedDays.contains(currentDay)) weekCount++
                        currentDay++
                        dayCount++
                    }

                    // After firstWeekDay is added, dayCount reaches 7 exactly when the first week
                    // was fully walked, meaning the visible start lies in a later week. Below 7,
                    // it lies inside the first week.
                    dayCount += firstWeekDay

                    // When the first week is finished, remainingDays counts from the following
                    // Sunday, and addWeeks skips the interval − 1 inactive weeks after the first
                    // week.
                    val remainingDays =
                            if (dayCount < 7) totalDays.toInt() - 0 else totalDays.toInt() - (dayCount - firstWeekDay)

                    val addWeeks =
                            if (dayCount < 7) 0 else (interval - 1) * 7

                    // weeksDiff counts the whole active periods of 7 × interval days before the
                    // visible start. Each period adds one occurrence per selected weekday to
                    // count.
                    val weeksDiff = (remainingDays - addWeeks) / (7 * interval)
                    weekCount += (selectedDays.size * weeksDiff)
                    count = weekCount

                    // Calculate final day offset
                    val finalDays = if (dayCount < 7) {
                        remainingDays - addWeeks + (weeksDiff * interval * 7)
                    } else {
                        (7 - firstWeekDay + addWeeks) + (weeksDiff * interval * 7)
                    }

                    // finalDays lands on the visible start when that is in the first week, and
                    // otherwise on the Sunday that opens the active week reached. Example: a
                    // Wednesday start, BYDAY=MO,WE,FR, interval 1, visible start 10 days later.
                    // The first-week walk counts WE and FR (count 2), weeksDiff is 6 / 7 = 0, and
                    // finalDays is 7 − 3 = 4, the next Sunday. Calendar.add keeps the start's time
                    // of day.
                    val tmpCal = Calendar.getInstance()
                    tmpCal.time = recurrenceStartDate
                    tmpCal.add(Calendar.DAY_OF_YEAR, finalDays)
                    dateIterator = tmpCal.time
                }
            }

            // Collect all possible dates
            val detectedDayIndex = attributeRule[weekDayIndex].length > 6
            var iterations = 0
            // Runs while the occurrences counted, including those passed over by the jump, are
            // below COUNT, or while the iterator is not past effectiveUntil. With a window, the
            // break on endOfday still stops a COUNT series at the window's end.
            while ((count < number && detectedDayIndex) || (effectiveUntil != null && (dateIterator.before(effectiveUntil) || dateIterator == effectiveUntil))) {
                val calAux = Calendar.getInstance()
                calAux.time = dateIterator
                // Only the iterator's weekday decides whether a day is emitted. The unselected
                // days of an active week are walked over without output.
                val isSelected = selectedDays.contains(calAux.get(Calendar.DAY_OF_WEEK) - 1)

                if (start != null && endOfday != null) {
                    if (isAppointmentVisible(dateIterator, duration, start, endOfday) && isSelected) {
                        outPut.add(dateIterator)
                    }
                    
                    // Break early if appointment starts after visible range
                    if (dateIterator.after(endOfday)) break
                } else if (isSelected) {
                    outPut.add(dateIterator)
                }
                // Only selected days count. With no COUNT, number is 0, so only effectiveUntil or
                // the 2000-week cap ends the loop.
                if (isSelected && ++count == number) break
                
                // Move to the next day; after Saturday, skip the weeks that the interval leaves out
                val calNext = Calendar.getInstance()
                calNext.time = dateIterator
                // From Saturday to Sunday the step is 1 + (interval − 1) × 7 days. With INTERVAL=2
                // that is 8 days, landing on the Sunday of the next active week.
                val daysToAdd = if (calNext.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) 1 + (interval - 1) * 7 else 1
                dateIterator = addDaysAtTime(dateIterator, daysToAdd, hour, minute, second)
                iterations++
                if (iterations > 2000 * 7) { // Safety break after 2000 weeks of days
                    break
                }
            }

            return outPut
        }

        /**
         * Generates one occurrence every interval months. It uses either a fixed day of the month
         * (BYMONTHDAY) or a weekday position (BYDAY with BYSETPOS) placed by applyWeekdayOffset.
         * With a window and no COUNT, until is clipped to end and the iterator jumps by whole
         * intervals toward the visible start's month; with COUNT the walk starts at the series
         * start. The window end is used as given, not widened to its day's end. A rule with
         * neither BYMONTHDAY nor BYDAY yields an empty list.
         */
        fun getMonthlyOccurrences(
            rRule: String, recurrenceStartDate: Date, duration: Long?, start: Date?, end: Date?
        ): List<Date> {
            val cal = Calendar.getInstance()
            val outPut = mutableListOf<Date>()

            val dur = duration ?: 0L

            if (start != null && end != null) {
                if (recurrenceStartDate > end) {
                    return outPut
                }
            }

            // Rule Array: Split Rule String
            val delimiters = listOf('=', ';', ',')
            val tmpRuleArray = splitByDelimiters(rRule, delimiters)

            //Early return if rule string is invalid
            if (tmpRuleArray.isEmpty()) return outPut

            val ruleFields = extractRuleFields(tmpRuleArray)

            // Rule Array: Set First Lap
            var number = ruleFields[0].toIntOrNull() ?: 0
            // The interval is read whenever the rule splits into more than four tokens. A missing
            // or non-numeric INTERVAL leaves position 8 empty, which falls back to 1.
            val interval = if (tmpRuleArray.size > 4) {
                ruleFields[8].toIntOrNull() ?: 1
            } else {
                1
            }
            var until: Date? = null

            var dateIterator = recurrenceStartDate

            val calNow = Calendar.getInstance()
            calNow.time = recurrenceStartDate
            val hour = calNow.get(Calendar.HOUR_OF_DAY)
            val minute = calNow.get(Calendar.MINUTE)
            val second = calNow.get(Calendar.SECOND)

            // Handle UNTIL keyword
            if (rRule.contains("UNTIL")) {
                until = parseUntilDate(ruleFields[10])

                // Early exit if appointment ends before visible range
                if (start != null && end != null && until != null) {
                    // Here the UNTIL instant keeps its own time of day. Duration is added to it,
                    // and the series is skipped when the visible start lies on a later day.
                    cal.time = until
                    cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY))
                    cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE))
                    cal.set(Calendar.SECOND, cal.get(Calendar.SECOND))
                    val first = cal.time
                    val endDate = Date(first.time + dur)
                    
                    if (start.compareTo(endDate) > 0 && !isSameDay(start, endDate)) {
                        return outPut
                    }
                }
            }

            // Optimize the start position calculation
            if (start != null && end != null) {
                // With COUNT there is no jump, because occurrences before the window still count
                // toward the total, so the loop walks from the series start.
                if (!rRule.contains("COUNT")) {
                    // Ensure until doesn't go beyond visible range
                    if (until == null || until.compareTo(end) > 0) {
                        // A null or later UNTIL is replaced by the window end. Since number is 0
                        // without COUNT, this becomes the loop's only limit.
                        until = end
                    }

                    // Calculate months difference from the series start using Calendar methods
                    cal.time = recurrenceStartDate
                    val calMonth = cal.get(Calendar.MONTH) + 1
                    val calYear = cal.get(Calendar.YEAR)
                    val currentCal = Calendar.getInstance()
                    currentCal.time = start
                    val startMonth = currentCal.get(Calendar.MONTH) + 1
                    currentCal.time = start
                    val startYear = currentCal.get(Calendar.YEAR)

                    // Only adjust if the start month is not before the reference month
                    if (calYear < startYear || (startMonth >= calMonth && startYear == calYear)) {
                        // monthsDiff is the number of whole intervals from the series start's
                        // month to the visible start's month. Example: a series starting in
                        // January with interval 3 and a window in August of the same year gives 7
                        // / 3 = 2, so the iterator moves 6 months to July. Calendar.add clamps the
                        // day to the target month's length.
                        val monthsDiff =
                            ((startMonth - calMonth) + ((startYear - calYear) * 12)) / interval
                        val tmpCal = Calendar.getInstance()
                        tmpCal.time = dateIterator
                        tmpCal.add(Calendar.MONTH, monthsDiff * interval)
                        dateIterator = tmpCal.time
                        if (dateIterator.compareTo(recurrenceStartDate) < 0) {
                            dateIterator = recurrenceStartDate
                        }
                    }
                }
            }

            // BYMONTHDAY: fixed day of the month
            if (ruleFields[14] == "BYMONTHDAY") {
                // Position 15 holds the BYMONTHDAY value. -1 is replaced once, through
                // DateUtils.getEndOfMonth of the first iterated month, and the resulting day
                // number is then used for every month.
                var monthDay = ruleFields[15].toIntOrNull() ?: 0
                if (monthDay == -1) {
                    monthDay = DateUtils.getDayOfMonth(DateUtils.getEndOfMonth(dateIterator))
                }

                // Set initial date to the first occurrence
                val setupCal = Calendar.getInstance()
                setupCal.time = dateIterator
                // Setting a day the month lacks makes the lenient Calendar roll into the next
                // month; day 31 in a 30-day month becomes the 1st. The check below detects this
                // through the changed day, and also catches a first date before the series start;
                // both cases move interval months ahead.
                setupCal.set(Calendar.DAY_OF_MONTH, monthDay)
                var firstOccurrence = setupCal.time
                val checkCal = Calendar.getInstance()
                checkCal.time = firstOccurrence
                if (checkCal.get(Calendar.DAY_OF_MONTH) != monthDay || firstOccurrence < recurrenceStartDate && !isSameDay(firstOccurrence, recurrenceStartDate)) {
                    val nextCal = Calendar.getInstance()
                    nextCal.time = dateIterator
                    nextCal.add(Calendar.MONTH, interval)
                    nextCal.set(Calendar.DAY_OF_MONTH, monthDay)
                    firstOccurrence = nextCal.time
                }
                dateIterator = firstOccurrence

                var count = 0
                // Loops while fewer than COUNT passes have been made, or while the iterator has
                // not passed until. Without COUNT, UNTIL or a window, nothing is emitted. Months
                // too short for monthDay are skipped without being counted.
                while (count < number || (until != null && !dateIterator.after(until))) {
                    // Ensure correct day
                    val dayCheck = Calendar.getInstance().apply {
                        time = dateIterator
                    }
                    if (dayCheck.get(Calendar.DAY_OF_MONTH) != monthDay) {
                        // The month is too short for the day: try interval months later
                        val adjustCal = Calendar.getInstance()
                        adjustCal.time = dateIterator
                        adjustCal.add(Calendar.MONTH, interval)
                        // The day is clamped to the month's length, so it cannot roll over. A
                        // clamped day still differs from monthDay, so this branch repeats until a
                        // long-enough month is reached. Stepping on from a clamped 30th still
                        // restores the 31st once a 31-day month comes.
                        adjustCal.set(Calendar.DAY_OF_MONTH, minOf(monthDay, adjustCal.getActualMaximum(Calendar.DAY_OF_MONTH)))
                        dateIterator = adjustCal.time
                        continue
                    }

                    // Add current occurrence to output
                    if (start != null && end != null) {
                        if (isAppointmentVisible(dateIterator, dur, start, end)) {
                            outPut.add(dateIterator)
                        }
                        
                        // Break early if appointment starts after visible range
                        if (dateIterator.compareTo(end) > 0) break
                    } else {
                        outPut.add(dateIterator)
                    }

                    // Move to next month using Calendar
                    val nextMonth = Calendar.getInstance().apply {
                        time = dateIterator
                        // Calendar.add keeps the day where possible and clamps it otherwise, so
                        // the 31st plus one month can land on a shorter month's last day. The day
                        // check above then skips that month.
                        add(Calendar.MONTH, interval)
                    }
                    dateIterator = nextMonth.time
                    count++
                }
            } else if (ruleFields[12] == "BYDAY") {
                // BYDAY pattern (e.g., "First Monday")
                val bySetPosValue = ruleFields[6].toIntOrNull() ?: 0     // Week position (1,2,3,-1)
                val weekDayValue = getWeekDayNumber(ruleFields[13]) % 7 // Day of week (1=Sunday ... 6=Friday, 0=Saturday)

                // Set initial date to the first occurrence of the month
                applyWeekdayOffset(hour, minute, second, bySetPosValue, weekDayValue, dateRef = { dateIterator }, setter = { dateIterator = it })

                // The weekday position computed in the series start's own month can fall before
                // the start, for example when the series begins after that month's second Monday
                // under a second-Monday rule. The first occurrence then moves interval months
                // ahead.
                if (dateIterator < recurrenceStartDate) {
                    // Move to next month using Calendar
                    val tmpCal = Calendar.getInstance()
                    tmpCal.time = dateIterator
                    tmpCal.add(Calendar.MONTH, interval)
                    dateIterator = tmpCal.time
                    applyWeekdayOffset(hour, minute, second, bySetPosValue, weekDayValue, dateRef = { dateIterator }, setter = { dateIterator = it })
                }

                var count = 0
                // Each pass moves interval months from the current occurrence, and
                // applyWeekdayOffset recomputes the position from that month's 1st, so the exact
                // day the step lands on does not matter. Every pass counts toward COUNT, whether
                // or not its date is inside the window.
                while (count < number || (until != null && !dateIterator.after(until))) {
                    if (start != null && end != null) {
                        if (isAppointmentVisible(dateIterator, dur, start, end)) {
                            outPut.add(dateIterator)
                        }
                        
                        // Break early if appointment starts after visible range
                        if (dateIterator.compareTo(end) > 0) break
                    } else {
                        outPut.add(dateIterator)
                    }

                    // Move to next month using Calendar
                    val tmpCal = Calendar.getInstance()
                    tmpCal.time = dateIterator
                    tmpCal.add(Calendar.MONTH, interval)
                    dateIterator = tmpCal.time

                    // Recalculate the weekday position in the new month
                    applyWeekdayOffset(hour, minute, second, bySetPosValue, weekDayValue, dateRef = { dateIterator }, setter = { dateIterator = it })
                    count++
                }
            }
            return outPut
        }

        /**
         * Places the bySetPos-th occurrence of a weekday in the month of dateRef(), at the given
         * time, and passes it to setter. weekDayValue is 1 for Sunday through 6 for Friday and 0
         * for Saturday. Example: in a month whose 1st is a Wednesday (DAY_OF_WEEK 4), the second
         * Monday (2) keeps position 2, because 4 > 2. The result is the 1st minus 4 days plus 2 ×
         * 7 + 2 days, which is the 13th.
         */
        private fun applyWeekdayOffset(
            hour: Int,
            minute: Int,
            second: Int,
            bySetPos: Int,
            weekDayValue: Int,
            dateRef: () -> Date,
            setter: (Date) -> Unit
        ) {
            val monthCal = Calendar.getInstance()
            monthCal.time = dateRef()
            monthCal.set(Calendar.YEAR, monthCal.get(Calendar.YEAR))
            monthCal.set(Calendar.MONTH, monthCal.get(Calendar.MONTH))
            monthCal.set(Calendar.DAY_OF_MONTH, 1)
            monthCal.set(Calendar.HOUR_OF_DAY, hour)
            monthCal.set(Calendar.MINUTE, minute)
            monthCal.set(Calendar.SECOND, second)
            val firstDayOfMonth = monthCal.time
            val firstDayCal = Calendar.getInstance()
            firstDayCal.time = firstDayOfMonth
            val firstDayOfWeek = firstDayCal.get(Calendar.DAY_OF_WEEK) // 1=Sunday,2=Monday,...

            // Step 1: Step back by the weekday number of the first day of the month
            var targetDate = addDaysAtTime(firstDayOfMonth, -firstDayOfWeek, hour, minute, second)

            // Step 2: Adjust for 1-based indexing
            val adjustedBySetPos = if (firstDayOfWeek <= weekDayValue) {
                // When the target weekday is on or after the 1st's weekday, its first instance
                // lies in the week of the 1st, so one fewer week is added. Otherwise, and always
                // for Saturday (0), the first instance lies in the following week.
                bySetPos - 1
            } else {
                bySetPos
            }

            // Step 3: Add to desired occurrence of weekday (day + 7 * adjustedBySetPos)

            targetDate = if (bySetPos < 0) {
                // Negative positions are passed to DateUtils.getPositionDate, together with the
                // 1st of the month at the series time.
                DateUtils.getPositionDate(bySetPos, firstDayOfMonth, weekDayValue)
            } else {
                val finalCal = Calendar.getInstance()
                finalCal.time = targetDate
                finalCal.add(Calendar.DAY_OF_MONTH, (adjustedBySetPos * 7) + weekDayValue)
                finalCal.time
            }
            setter(targetDate)
        }

        /**
         * Generates one occurrence every interval years in the BYMONTH month, either on a fixed
         * day (BYMONTHDAY) or on a weekday position (BYDAY with BYSETPOS) found by
         * findNextMonthlyWeekday. With a window and no COUNT, until is clipped to the window's
         * last day and the start year jumps by whole intervals; with COUNT the walk starts at the
         * series start. The BYMONTHDAY path compares against the widened endOfday, while the BYDAY
         * path compares against end as given.
         */
        fun getYearlyOccurrences(rRule: String, recurrenceStartDate: Date, duration: Long?, start: Date?, end: Date?): List<Date> {
            val outPut = mutableListOf<Date>()
            val dur = duration ?: 0L
            var until: Date? = null
            
            val calUntil = Calendar.getInstance()
            val endOfday = if (end != null) {
                calUntil.time = end
                calUntil.set(Calendar.HOUR_OF_DAY, 23)
                calUntil.set(Calendar.MINUTE, 59)
                calUntil.set(Calendar.SECOND, 59)
                calUntil.time
            } else {
                null
            }

            // Early exit if appointment starts after visible range
            if (start != null && endOfday != null && recurrenceStartDate.time > endOfday.time) {
                return outPut
            }

            val delimiters = listOf('=', ';', ',')
            val tmpRuleArray = splitByDelimiters(rRule, delimiters)
            
            if (tmpRuleArray.isEmpty()) return outPut

            val ruleFields = extractRuleFields(tmpRuleArray)

            val number = ruleFields[0].toIntOrNull() ?: 0
            // BYSETPOS (position 6) is used only by the BYDAY path.
            val bySetPos = ruleFields[6].toIntOrNull() ?: 0
            val interval = if (tmpRuleArray.size > 4) ruleFields[8].toIntOrNull() ?: 1 else 1

            var nextDate = recurrenceStartDate
            val cal = Calendar.getInstance().apply { time = recurrenceStartDate }
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val minute = cal.get(Calendar.MINUTE)
            val second = cal.get(Calendar.SECOND)

            // Handle UNTIL keyword
            if (rRule.contains("UNTIL")) {
                until = parseUntilDate(ruleFields[10])

                // Early exit if appointment ends before visible range
                if (start != null && endOfday != null && until != null) {
                    // The UNTIL day at the series time plus duration is the latest end of any
                    // occurrence. A visible start on a later day means nothing can show.
                    cal.time = until
                    cal.set(Calendar.HOUR_OF_DAY, hour)
                    cal.set(Calendar.MINUTE, minute)
                    cal.set(Calendar.SECOND, second)
                    val first = cal.time
                    val endDate = Date(first.time + dur)
                    
                    if (start.time > endDate.time && !isSameDay(start, endDate)) {
                        return outPut
                    }
                }
            }

            // Effective until: if we have a visible range, use it as the cutoff
            until = if (start != null && endOfday != null && !rRule.contains("COUNT")) {
                // Applies only without COUNT: the limit becomes the earlier of UNTIL and the
                // window's last day, or that day alone when there is no UNTIL.
                if (until != null) {
                    if (until.time > endOfday.time) endOfday else until
                } else {
                    endOfday
                }
            } else {
                until
            }

            // Fast forward to start year if needed
            if (start != null && endOfday != null && !rRule.contains("COUNT")) {
                cal.time = nextDate
                val firstYear = cal.get(Calendar.YEAR)
                cal.time = start
                val startYear = cal.get(Calendar.YEAR)
                
                if (firstYear < startYear) {
                    // Example: a series starting 7 years before the window's year, with interval
                    // 4, gives 7 / 4 = 1. The start therefore moves 4 years, to the last on-rhythm
                    // year not after the window's year.
                    val yearsDiff = (startYear - firstYear) / interval
                    cal.time = nextDate
                    cal.add(Calendar.YEAR, yearsDiff * interval)
                    nextDate = cal.time
                    if (nextDate.time < recurrenceStartDate.time) nextDate = recurrenceStartDate
                }
            }

            // Main loop based on BYMONTHDAY or BYDAY
            if (ruleFields[14] == "BYMONTHDAY") {
                // The year comes from the series start, or from the year jumped to above.
                cal.time = nextDate
                // BYMONTH (position 17) gives the month, 1 to 12, and BYMONTHDAY (position 15)
                // gives the day. -1 is resolved through DateUtils.getEndOfMonth for that month in
                // the first year only.
                val monthValue = ruleFields[17].toIntOrNull() ?: 0
                var monthDayValue = ruleFields[15].toIntOrNull() ?: 0
                if (monthDayValue == -1) {
                    val tmpCal = Calendar.getInstance()
                    tmpCal.set(Calendar.YEAR, cal.get(Calendar.YEAR))
                    tmpCal.set(Calendar.MONTH, monthValue - 1)
                    tmpCal.set(Calendar.DAY_OF_MONTH, 1)
                    cal.time = DateUtils.getEndOfMonth(tmpCal.time)
                    monthDayValue = cal.get(Calendar.DAY_OF_MONTH)
                }
                // A month value above 12 or below 0 ends the series with no occurrences.
                if (monthValue !in 0..12) return outPut

                // The date is built field by field at the series time. A day the month lacks rolls
                // into the next month under the lenient Calendar.
                val setupCal = Calendar.getInstance()
                setupCal.set(Calendar.YEAR, cal.get(Calendar.YEAR))
                setupCal.set(Calendar.MONTH, monthValue - 1)
                setupCal.set(Calendar.DAY_OF_MONTH, monthDayValue)
                setupCal.set(Calendar.HOUR_OF_DAY, hour)
                setupCal.set(Calendar.MINUTE, minute)
                setupCal.set(Calendar.SECOND, second)
                nextDate = setupCal.time
                // A day before the series start, as when BYMONTH precedes the start's month, moves
                // the first occurrence interval years ahead.
                if (nextDate < recurrenceStartDate && !isSameDay(nextDate, recurrenceStartDate)) {
                    nextDate = setYearAndMonthOfDate(cal, nextDate, cal.get(Calendar.YEAR) + interval, monthValue)
                }

                var count = 0
                // Loops while fewer than COUNT dates have been produced, or while nextDate is not
                // after until. With a window and no COUNT, until is the window's last day.
                while (count < number || (until != null && nextDate.time <= until.time)) {
                    // Add occurrence if within visible range
                    if (start != null && endOfday != null) {
                        if (isAppointmentVisible(nextDate, dur, start, endOfday)) {
                            outPut.add(nextDate)
                        }
                        
                        // Early exit if beyond visible range
                        if (nextDate.time > endOfday.time) break
                    } else {
                        outPut.add(nextDate)
                    }

                    // Move to next year
                    // setYearAndMonthOfDate writes into cal, so cal's year follows the last
                    // computed date, and each pass adds interval years to it.
                    nextDate = setYearAndMonthOfDate(cal, nextDate, cal.get(Calendar.YEAR) + interval, monthValue)
                    count++
                }
            } else if (ruleFields[12] == "BYDAY") {
                // The month (position 17) and the weekday (position 13, mapped to 1 for Sunday
                // through 6 for Friday and 0 for Saturday) define the target, and BYSETPOS picks
                // the week.
                val monthValue = ruleFields[17].toIntOrNull() ?: 0
                val weekDayValue = getWeekDayNumber(ruleFields[13]) % 7

                // Initial positioning
                findNextMonthlyWeekday(
                    { nextDate },
                    { nextDate = it },
                    hour,
                    minute,
                    second,
                    bySetPos,
                    weekDayValue,
                    monthValue,
                    recurrenceStartDate,
                    interval
                )

                var count = 0
                do {
                    // The do-while evaluates this exit before emitting. It stops once COUNT is
                    // reached and nextDate is past until, or at once when there is no until. So
                    // without COUNT and UNTIL, and with no window, the result is empty.
                    if (count >= number && (until == null || !nextDate.before(until) && nextDate != until)) break

                    // Add occurrence if within visible range
                    if (start != null && end != null) {
                        if (isAppointmentVisible(nextDate, dur, start, end)) {
                            outPut.add(nextDate)
                        }
                        
                        // Early exit if beyond visible range
                        if (nextDate.after(end)) break
                    } else {
                        outPut.add(nextDate)
                    }

                    // Move to the same day interval years later
                    val currentCal = Calendar.getInstance().apply { time = nextDate }
                    val nextCal = Calendar.getInstance().apply {
                        set(Calendar.YEAR, currentCal.get(Calendar.YEAR) + interval)
                        set(Calendar.MONTH, currentCal.get(Calendar.MONTH))
                        set(Calendar.DAY_OF_MONTH, currentCal.get(Calendar.DAY_OF_MONTH))
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, minute)
                        set(Calendar.SECOND, second)
                    }
                    nextDate = nextCal.time

                    findNextMonthlyWeekday(
                        { nextDate },
                        { nextDate = it },
                        hour,
                        minute,
                        second,
                        bySetPos,
                        weekDayValue,
                        monthValue,
                        recurrenceStartDate,
                        interval
                    )
                    // The loop condition allows at most 2001 passes.
                    count++
                } while (count <= 2000) // Safety break
            }
            return outPut
        }

        /**
         * Repeats until the computed weekday lies in the target month and is not before firstDate.
         * Each failed try moves the same day interval years ahead.
         */
        private fun findNextMonthlyWeekday(
            dateRef: () -> Date,
            setter: (Date) -> Unit,
            hour: Int,
            minute: Int,
            second: Int,
            bySetPos: Int,
            weekDayValue: Int,
            monthValue: Int,
            firstDate: Date,
            interval: Int
        ) {
            // Each try rebuilds the target from dateRef() alone, so setter must change what
            // dateRef reads for a failed try to move on to a later year.
            while (true) {
                val currentYearCal = Calendar.getInstance().apply { time = dateRef() }

                // Move to start of the target month in the current year
                val monthCal = Calendar.getInstance().apply {
                    set(Calendar.YEAR, currentYearCal.get(Calendar.YEAR))
                    set(Calendar.MONTH, monthValue - 1)
                    set(Calendar.DAY_OF_MONTH, 1)
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, second)
                }
                val firstDayOfMonth = monthCal.time

                val firstDayCal = Calendar.getInstance().apply { time = firstDayOfMonth }
                // Modulo 7 turns Calendar's 1..7 into 1 for Sunday through 6 for Friday and 0 for
                // Saturday, the same numbering as weekDayValue. The step back then lands on the
                // Saturday before the 1st, or on the 1st itself when it is a Saturday.
                val firstDayOfWeek = firstDayCal.get(Calendar.DAY_OF_WEEK) % 7

                // Step back to the start of the first week
                val weekStart = addDaysAtTime(firstDayOfMonth, -firstDayOfWeek, hour, minute, second)
                val adjustedBySetPos = if (firstDayOfWeek <= weekDayValue) bySetPos - 1 else bySetPos

                // Example: when the 1st is a Sunday (1) and the second Sunday is wanted, 1 <= 1
                // lowers the position to 1. The result is the Saturday before the 1st plus 7 + 1
                // days, which is the 8th.
                val targetDate = if (bySetPos < 0) {
                    DateUtils.getPositionDate(bySetPos, firstDayOfMonth, weekDayValue)
                } else {
                    addDaysAtTime(weekStart, adjustedBySetPos * 7 + weekDayValue, hour, minute, second)
                }

                // Same day, interval years later
                val nextDate = Calendar.getInstance().apply {
                    set(Calendar.YEAR, currentYearCal.get(Calendar.YEAR) + interval)
                    set(Calendar.MONTH, currentYearCal.get(Calendar.MONTH))
                    set(Calendar.DAY_OF_MONTH, currentYearCal.get(Calendar.DAY_OF_MONTH))
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, second)
                }

                // The target is accepted only when it stays in the BYMONTH month and is not before
                // the series start. A fifth weekday the month lacks rolls into the next month and
                // fails this test, so the next try is interval years later.
                if (Calendar.getInstance().apply { time = targetDate }.get(Calendar.MONTH) == monthCal.get(Calendar.MONTH) && !targetDate.before(firstDate)) {
                    setter(targetDate)
                    return
                }
                setter(nextDate.time)
            }
        }

        /**
         * Compares calendar days (year and day of year) in the default zone. A null on either side
         * never counts as the same day.
         */
        fun isSameDay(first: Date?, second: Date?): Boolean {
            if (first == null || second == null) return false
            val calFirst = Calendar.getInstance()
            calFirst.time = first
            val calSecond = Calendar.getInstance()
            calSecond.time = second
            return calFirst.get(Calendar.DAY_OF_YEAR) == calSecond.get(Calendar.DAY_OF_YEAR) &&
                    calFirst.get(Calendar.YEAR) == calSecond.get(Calendar.YEAR)
        }

        /**
         * True when firstDate is on date's day or at any earlier instant, so a later time on the
         * same day still counts.
         */
        fun isBeforeOrSameDay(firstDate: Date, date: Date): Boolean {
            return isSameDay(firstDate, date) || firstDate.time < date.time
        }

        /**
         * True when lastDate is on date's day or at any later instant, so an earlier time on the
         * same day still counts.
         */
        fun isAfterOrSameDay(lastDate: Date, date: Date): Boolean {
            return isSameDay(lastDate, date) || lastDate.time > date.time
        }

        /**
         * Reads the first eight characters as year, month and day digits (yyyyMMdd) and ignores
         * the rest, including any time part. Input shorter than eight characters makes substring
         * throw. A non-numeric part falls back to 1970, January or day 1, and a month below 1 is
         * raised to January.
         */
        fun parseUtcDate(input: String): Date? {
            val yearStr = input.substring(0, 4)
            val monthStr = input.substring(4, 6)
            val dayStr = input.substring(6, 8)

            val year = yearStr.toIntOrNull() ?: 1970
            val month = monthStr.toIntOrNull() ?: 1
            val day = dayStr.toIntOrNull() ?: 1

            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, (month - 1).coerceAtLeast(0))
            cal.set(Calendar.DAY_OF_MONTH, day)
            return cal.time
        }

        /**
         * True when the occurrence's start or end lies within the window's days, or when the
         * visible start lies within the occurrence. Together these cover an occurrence that starts
         * in, ends in or spans the window. Example: an occurrence from 10:00 to 11:00, with the
         * window starting at 12:00 the same day, is shown. Its start is on the window's first day,
         * so check1 holds.
         */
        fun isAppointmentVisible(
            appointmentDate: Date,
            duration: Long,
            visibleStartDate: Date,
            visibleEndDate: Date
        ): Boolean {
            val appointmentEndTime = Date(appointmentDate.time+duration)
            val check1 = overlapsRange(visibleStartDate, visibleEndDate, appointmentDate)
            val check2 = overlapsRange(visibleStartDate, visibleEndDate, appointmentEndTime)
            val check3 = overlapsRange(appointmentDate, appointmentEndTime, visibleStartDate)

            return check1 || check2 || check3
        }

        /**
         * True when date2 lies on or after start1's day and on or before end1's day, with each
         * bound including its whole calendar day. A null argument gives false.
         */
        fun overlapsRange(start1: Date?, end1: Date?, date2: Date?): Boolean {
            if ((start1 == null) || (end1 == null) || (date2 == null)) return false
            val case1 = start1.compareTo(end1)
            return if (case1 > 0) {
                isAfterOrSameDay(end1, date2) && isBeforeOrSameDay(start1, date2)
            } else {
                isAfterOrSameDay(end1, date2) && isBeforeOrSameDay(start1, date2)
            }
        }

        /*----------------------
            ▄▄▄▄▄▄▄▄▄▄▄▄▄
            Utils Functions
            ▀▀▀▀▀▀▀▀▀▀▀▀▀
        ------------------------*/

        fun getWeekDayNumber(weekDay: String): Int {
            // Builds the English three-letter names of the current week, Sunday first (SUN, MON
            // and so on), then returns the 1-based position of weekDay. A full name matches, and
            // so does a two-letter prefix: TH matches THU and gives 5. Anything else, including an
            // empty string, gives 1, for Sunday.
            val cal = Calendar.getInstance() // Returns instance with current date and time set
            val tmpNow = Date()
            cal.time = tmpNow

            // Calculate the start of the current week (Sunday)
            val calStartOfWeek = Calendar.getInstance()
            calStartOfWeek.time = tmpNow
            calStartOfWeek.add(Calendar.DAY_OF_MONTH, -(cal.get(Calendar.DAY_OF_WEEK) - 1)) // Adjust to start on Sunday
            val tmpStartOfWeek = calStartOfWeek.time

            // Array to store weekdays
            val weekDays = mutableListOf<String>()
            // The fixed English locale keeps the names independent of the device language, so
            // two-letter rule codes such as MO can match.
            val dateFormat = SimpleDateFormat("EEE", Locale("en", "US", "POSIX"))

            // Get weekdays in the calculated order (starting from Sunday)
            for (i in 0..6) {
                val calNext = Calendar.getInstance()
                calNext.time = tmpStartOfWeek
                calNext.add(Calendar.DAY_OF_MONTH, i)
                weekDays.add(dateFormat.format(calNext.time).uppercase(Locale.getDefault()))
            }

            // Find the index of the specified weekday and return its position (1-7)
            for (idx in weekDays.indices) {
                if (weekDays[idx] == weekDay.uppercase(Locale.getDefault())) {
                    return idx + 1
                }
                if ((weekDay.count() == 2) && (weekDays[idx].startsWith(weekDay.uppercase(Locale.getDefault())))) {
                    return idx + 1
                }
            }

            // If the weekday is not found, return default value (Sunday position)
            return 1
        }

        /**
         * A value with a time part (one containing T) is passed to parseUtcDate, with a Z appended
         * when missing. A date-only value is set to 23:59:59 of its day in the default zone, so
         * occurrences on the UNTIL day are included.
         */
        fun parseUntilDate(untilString: String): Date? {
            return if (untilString.contains("T")) {
                // Ensure the date string ends with Z and parse it as UTC date
                val safeUntilString = if (untilString.contains("Z")) untilString else "${untilString}Z"
                parseUtcDate(safeUntilString)
            } else {
                // If it's just a date, treat it as the end of that day
                val baseDate = parseUtcDate(untilString)
                baseDate?.let {
                    val cal = Calendar.getInstance()
                    cal.time = it
                    cal.set(Calendar.HOUR_OF_DAY, 23)
                    cal.set(Calendar.MINUTE, 59)
                    cal.set(Calendar.SECOND, 59)
                    cal.time
                }
            }
        }

        /**
         * Writes into the caller's calendar and leaves it holding the result; getYearlyOccurrences
         * reads the next year from it. The month is reduced modulo 12, so 13 becomes 1. Day and
         * time are kept, and a day the target month lacks rolls into the following month under the
         * lenient Calendar.
         */
        fun setYearAndMonthOfDate(calendar: Calendar, addDate: Date, newYear: Int, month: Int): Date {
            val newMonth = (month - 1) % 12 + 1
            calendar.time = addDate
            calendar.set(Calendar.YEAR, newYear)
            calendar.set(Calendar.MONTH, newMonth - 1)
            return calendar.time
        }

        /**
         * Works like setYearAndMonthOfDate without the year change, and also writes into the given
         * calendar.
         */
        fun setMonthOfDate(calendar: Calendar, addDate: Date, month: Int): Date {
            val newMonth = (month - 1) % 12 + 1  // Ensure month is between 1 and 12
            calendar.time = addDate
            calendar.set(Calendar.MONTH, newMonth - 1)  // Calendar months are 0-based
            return calendar.time
        }

        /**
         * Days are added and the clock fields set in the default zone, where callers read them, so
         * the wall-clock time holds across DST changes. Milliseconds are kept from the input.
         */
        fun addDaysAtTime(date: Date, days: Int, hour: Int, minute: Int, second: Int): Date {
            val addedDate = addDays(date, days)
            val cal = Calendar.getInstance()
            cal.time = addedDate
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, second)
            return cal.time
        }

        /**
         * Adds calendar days in the default zone. The wall-clock time is kept across a DST change,
         * so the elapsed time can differ from days × 24 hours.
         */
        fun addDays(date: Date, days: Int): Date {
            val cal = Calendar.getInstance()
            cal.time = date
            cal.add(Calendar.DAY_OF_MONTH, days)
            return cal.time
        }

        /**
         * Returns the millisecond gap plus the change in the default zone's UTC offset between the
         * two instants. Two local midnights one calendar day apart therefore give exactly 24 hours
         * even across a DST change: a 23-hour gap where the offset grows by one hour becomes 24.
         * getDailyOccurrences divides the result into whole days.
         */
        fun getDstAdjustedDuration(startDate: Date, endDate: Date): Long {
            val startMillis = startDate.time
            val endMillis = endDate.time

            // Obtén el offset (desplazamiento en milisegundos) para la fecha de inicio
            val startOffset = TimeZone.getDefault().getOffset(startMillis)

            // Obtén el offset para la fecha de finalización
            val endOffset = TimeZone.getDefault().getOffset(endMillis)

            // Calcula la duración ajustada al sumar las diferencias de DST
            val dstAdjustment = endOffset - startOffset

            // Calcula la duración ajustada
            return (endDate.time - startDate.time) + dstAdjustment
        }

        // Positions: 0 count, 1 daily, 2 weekly, 3 monthly, 4 yearly, 5/6 BYSETPOS, 7/8 INTERVAL,
        // 9/10 UNTIL, 11 COUNT key, 12/13 BYDAY, 14/15 BYMONTHDAY, 16/17 BYMONTH, 18 empty,
        // 19 index of BYMONTHDAY, 20 index of BYDAY
        fun extractRuleFields(ruleArray: List<String>): List<String> {
            // Each recognised key takes the following token as its value, or an empty string when
            // the key is the last token. A missing key leaves its entries empty, and a repeated
            // key keeps its last value. Keys match only a whole token, so the frequency is picked
            // up from the value token DAILY, WEEKLY, MONTHLY or YEARLY. Because commas also split,
            // only BYDAY's first value is kept. Example: FREQ=DAILY;COUNT=5;INTERVAL=2 gives 5 at
            // position 0, DAILY at 1, INTERVAL at 7 and 2 at 8.
            var count = ""; var daily = ""; var weekly = ""; var monthly = ""; var yearly = ""
            var bySetPosKey = ""; var bySetPos = ""
            var intervalKey = ""; var interval = ""
            var untilKey = ""; var until = ""; var countKey = ""
            var byDayKey = ""; var byDay = ""
            var byMonthDayKey = ""; var byMonthDay = ""
            var byMonthKey = ""; var byMonth = ""
            var byMonthDayIndex = 0; var byDayIndex = 0
            
            val size = ruleArray.size
            for (i in 0 until size) {
                val next = if (i + 1 in 0 until size) ruleArray[i + 1] else ""
                when (ruleArray[i]) {
                    "COUNT" -> {
                        countKey = ruleArray[i]
                        count = next
                    }
                    "DAILY" -> daily = ruleArray[i]
                    "WEEKLY" -> weekly = ruleArray[i]
                    "MONTHLY" -> monthly = ruleArray[i]
                    "YEARLY" -> yearly = ruleArray[i]
                    "BYSETPOS" -> {
                        bySetPosKey = ruleArray[i]
                        bySetPos = next
                    }
                    "INTERVAL" -> {
                        intervalKey = ruleArray[i]
                        interval = next
                    }
                    "UNTIL" -> {
                        untilKey = ruleArray[i]
                        until = next
                    }
                    "BYDAY" -> {
                        byDayKey = ruleArray[i]
                        byDay = next
                        byDayIndex = i
                    }
                    "BYMONTH" -> {
                        byMonthKey = ruleArray[i]
                        byMonth = next
                    }
                    "BYMONTHDAY" -> {
                        byMonthDayKey = ruleArray[i]
                        byMonthDay = next
                        byMonthDayIndex = i
                    }
                }
            }
            return listOf(
                count, daily, weekly, monthly, yearly, bySetPosKey, bySetPos,
                intervalKey, interval, untilKey, until, countKey, byDayKey, byDay,
                byMonthDayKey, byMonthDay, byMonthKey, byMonth, "",
                byMonthDayIndex.toString(), byDayIndex.toString()
            )
        }

        /**
         * Splits at every character in patterns. Empty pieces between adjacent delimiters are
         * kept, but nothing is added after a trailing delimiter. An empty text yields an empty
         * list, which the handlers treat as an invalid rule. Example: A=B;;C; gives A, B, an empty
         * piece and C.
         */
        fun splitByDelimiters(text: String, patterns: List<Char>): List<String> {
            val result = mutableListOf<String>()
            var lastIndex = 0
            for (i in text.indices) {
                if (patterns.contains(text[i])) {
                    result.add(text.substring(lastIndex, i))
                    lastIndex = i + 1
                }
            }
            if (lastIndex < text.length) result.add(text.substring(lastIndex))
            return result
        }

        /**
         * Returns the first segment containing BYDAY and its index as a string, or an empty list.
         * getWeeklyOccurrences reads the index from position 1 and treats its absence as -1.
         */
        fun findByDayRuleIndex(weeklyRule: List<String>): List<String> {
            val outputRule = mutableListOf<String>()
            for (i in weeklyRule.indices){
                if (weeklyRule[i].contains("BYDAY")){
                    outputRule.add(weeklyRule[i])
                    outputRule.add(i.toString())
                    break
                }
            }
            return outputRule
        }
    }
}
