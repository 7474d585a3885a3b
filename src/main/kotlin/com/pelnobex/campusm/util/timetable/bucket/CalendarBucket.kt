package com.pelnobex.campusm.util.timetable.bucket

/** The timetable of one range, and when it was last fetched. */
class CalendarBucket {
    @Volatile var lastFetched = 0L

    /**
     * A new bucket has lastFetched 0, so it is stale until its first successful fetch.
     */
    fun isStale(): Boolean = System.currentTimeMillis() - lastFetched > STALE_AFTER_MS

    companion object {
        /**
         * 60 * 60 * 1000 = 3,600,000 ms, one hour.
         */
        const val STALE_AFTER_MS = 60 * 60 * 1000L
    }
}
