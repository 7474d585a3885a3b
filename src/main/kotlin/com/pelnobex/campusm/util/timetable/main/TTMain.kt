package com.pelnobex.campusm.util.timetable.main

import android.os.Handler
import android.os.Looper
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.ServiceConnect
import org.json.JSONObject
import java.util.Calendar

object TTMain {
    /** Monday 00:00 of the given day's week to the next Monday 00:00. */
    fun getRangeForWeekView(day: Calendar): Pair<Calendar, Calendar> {
        // Works on a copy so the caller's Calendar is left unchanged.
        val from = day.clone() as Calendar
        // Steps back to Monday: DAY_OF_WEEK is Sunday=1..Saturday=7, so Monday gives (2+5)%7 = 0,
        // Sunday (1+5)%7 = 6, Saturday (7+5)%7 = 5.
        from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7))
        for (f in intArrayOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)) from.set(f, 0)
        val to = from.clone() as Calendar
        // Adding days rather than milliseconds keeps the end at Monday 00:00 even across a
        // daylight-saving change.
        to.add(Calendar.DAY_OF_MONTH, 7)
        return Pair(from, to)
    }

    /**
     * Fetches the events of [from, to) with service `events` in the background and stores them; then, on the
     * main thread, tells the observers about the range's bucket and calls back with the server's answer
     * (empty or null when the fetch failed; the bucket then keeps its last fetch time).
     */
    fun refreshEventsForRange(app: cmApp, from: Calendar, to: Calendar, callback: (Any?) -> Unit) {
        // Taken before the thread starts; buckets are keyed by the exact millis of from and to, so
        // staleness checks must pass the same range.
        val bucket = TTStateManager.getBucket(from, to)
        Thread {
            var answer: HashMap<String, Any>? = null
            try {
                val request = JSONObject().put("personId", app.personId)
                    .put("start", from.timeInMillis).put("end", to.timeInMillis)
                answer = ServiceConnect(app, "events", request).callService()
                val events = answer["events"]
                // A missing or non-list "events" saves nothing and leaves lastFetched as it was.
                if (events is List<*>) {
                    AttendanceV2DataHelper(app).saveEvents(from.timeInMillis, to.timeInMillis, events)
                    bucket.lastFetched = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                Dbg.e("TTMain", "refreshEventsForRange: $e")
            }
            // Posted whether or not the fetch worked, so observers and the callback each run
            // exactly once per call, on the main thread.
            Handler(Looper.getMainLooper()).post {
                TTStateManager.notifyBucketStateChange(listOf(bucket))
                callback(answer)
            }
        }.start()
    }
}
