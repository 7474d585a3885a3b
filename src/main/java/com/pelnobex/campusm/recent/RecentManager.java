/*
 * Records and removes recent profiles in the recentProfile table. Each insert stamps the current
 * time.
 */
package com.pelnobex.campusm.recent;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pelnobex.campusm.util.DataHelper;

/** The profiles used lately, newest time last, kept in the app database. */
public class RecentManager {
    private final DataHelper dh;

    public RecentManager(DataHelper dh) {
        this.dh = dh;
    }

    public void insertRecentProfile(RecentProfile rp) {
        ContentValues cv = new ContentValues();
        cv.put("profileId", rp.profile);
        cv.put("description", rp.desc);
        cv.put("time", System.currentTimeMillis());
        // profileId is the table's key, so inserting a profile again replaces its row and
        // refreshes its time, and no profile is listed twice.
        dh.getWritableDatabase().insertWithOnConflict("recentProfile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A null id is ignored; otherwise only that profile's recentProfile row is deleted.
     */
    public void deleteRecentProfileAndMenuItem(String profileId) {
        if (profileId != null)
            dh.getWritableDatabase().delete("recentProfile", "profileId = ?", new String[]{profileId});
    }
}
