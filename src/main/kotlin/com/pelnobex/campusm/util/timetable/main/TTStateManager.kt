/*
 * Holds one CalendarBucket per range, keyed by its two millisecond times, plus the observers told
 * of bucket changes. A fetcher gets its range's bucket, stamps it, then passes it to
 * notifyBucketStateChange, which calls each observer on the caller's thread.
 */
package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The timetable's buckets and the observers told when they change. */
object TTStateManager {
    private val observers = CopyOnWriteArrayList<TTStateObserver>()
    private val buckets = ConcurrentHashMap<Pair<Long, Long>, CalendarBucket>()

    fun addObserver(o: TTStateObserver) {
        // Registering the same observer twice keeps a single entry.
        observers.addIfAbsent(o)
    }

    fun removeObserver(o: TTStateObserver) {
        observers.remove(o)
    }

    /**
     * Calendars with equal times share one bucket; the first call for a range creates it.
     */
    fun getBucket(from: Calendar, to: Calendar): CalendarBucket =
        buckets.getOrPut(Pair(from.timeInMillis, to.timeInMillis)) { CalendarBucket() }

    fun checkRangeIsStale(from: Calendar, to: Calendar): Boolean = getBucket(from, to).isStale()

    fun notifyBucketStateChange(col: Collection<CalendarBucket>) {
        observers.forEach { it.onBucketStateChange(col) }
    }
}
