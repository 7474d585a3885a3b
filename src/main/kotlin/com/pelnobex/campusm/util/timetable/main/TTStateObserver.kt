/*
 * Callbacks for timetable listeners: changed buckets, and calendar-type updates.
 */
package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket

interface TTStateObserver {
    fun onBucketStateChange(col: Collection<CalendarBucket>)
    fun onCalTypesUpdated()
    fun onSelectedCalTypesUpdated()
}
