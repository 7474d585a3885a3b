/*
 * Each getter pulls one named query parameter out of a URL string through a shared helper and
 * returns the decoded value Android's Uri gives. For example, the eventRef of
 * "?eventRef=E1&otc=42" is "E1".
 */
package com.pelnobex.campusm.attendanceV2.util;

import android.net.Uri;

/** Reads the query parameters of the attendance page's check-in URLs (null when absent). */
public class AttendanceURLHelper {
    private static String param(String url, String name) {
        try {
            return Uri.parse(url).getQueryParameter(name);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getEventRefFromUrl(String url) { return param(url, "eventRef"); }
    public static String getOTCFromUrl(String url) { return param(url, "otc"); }
    public static String getAbsenceReason(String url) { return param(url, "absenceReason"); }
    public static String getStudentEmailFromUrl(String url) { return param(url, "email"); }
    public static String getAdhocEventNameFromUrl(String url) { return param(url, "eventName"); }
    public static String getPersonIdFromUrl(String url) { return param(url, "personId"); }
    public static String getEventDesc1(String url) { return param(url, "desc1"); }
    public static String getEventStartDateFromUrl(String url) { return param(url, "start"); }
    public static String getEventEndDateFromUrl(String url) { return param(url, "end"); }
    public static String getEventLocCodeFromUrl(String url) { return param(url, "locCode"); }
}
