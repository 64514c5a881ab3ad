package app.rennebex

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays the home screen that adds the widget. Signs in -Dfirebase.uid,
 * seeds the Firestore stand-in from -Dfirestore.data (default src/start/sample.json), adds
 * FamilylogShortWidget, waits until it is drawn and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetStart {
    @Test
    fun start() {
        if (System.getProperty("firestore.data") == null) System.setProperty("firestore.data", "src/start/sample.json")
        val shown = waitFor(addWidget()) { it.isNotEmpty() }
        println(if (shown.isEmpty()) "Nothing was drawn (nobody signed in, or no profile)." else shown.joinToString("\n"))
    }

    companion object {
        /** Adds the widget as a home screen does; each update is drawn into a new view, handed over whole. */
        fun addWidget(): Int = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).run {
            alwaysRecreateViewsDuringUpdate = true
            createWidget(FamilylogShortWidget::class.java, R.layout.familylog_short_widget)
        }

        fun view(widgetId: Int): View =
            shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId)

        /** The widget's visible lines: the empty labels, then to-do rows, then event rows. */
        fun shown(widgetId: Int): List<String> {
            val root = view(widgetId)
            fun find(name: String): View = root.findViewById<View>(root.resources.getIdentifier(name, "id", root.context.packageName))!!
            fun visible(name: String) = find(name).visibility == View.VISIBLE
            fun text(name: String) = (find(name) as TextView).text.toString()
            return listOf("task_empty", "event_empty").filter(::visible).map(::text) +
                (1..10).filter { visible("task_view_$it") }.map { "to-do: ${text("task_name_$it")}" } +
                (1..6).filter { visible("event_view_$it") }.map { "event: ${text("event_time_$it")} | ${text("event_name_$it")}" }
        }

        /** Polls the widget for up to five seconds until its lines pass the check. */
        fun waitFor(widgetId: Int, check: (List<String>) -> Boolean): List<String> {
            var lines = shown(widgetId)
            for (i in 1..100) {
                if (check(lines)) break
                Thread.sleep(50)
                lines = shown(widgetId)
            }
            return lines
        }
    }
}
