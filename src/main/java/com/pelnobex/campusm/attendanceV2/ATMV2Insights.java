/*
 * Constant page descriptions for the attendance history, check-in and help pages.
 */
package com.pelnobex.campusm.attendanceV2;

public class ATMV2Insights {
    public static final String HIT_DESCRIPTION_ATMV2_HISTORY_PAGE = "Attendance History";
    public static final String HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE = "Attendance Check-In";
    public static final String HIT_DESCRIPTION_ATMV2_HELP_PAGE = "Attendance Help";
}
