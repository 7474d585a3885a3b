/*
 * Holds the values for one recentProfile row; RecentManager reads these package fields directly.
 */
package com.pelnobex.campusm.recent;

public class RecentProfile {
    String profile, desc;

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
