/*
 * Holds one check-in as an ordered map from request keys to values, filled by setters and read
 * back by a few getters. Two values are kept outside that map: the password and the ContentValues
 * that CheckinRequest signs. CheckinRequest builds the JSON body only from the map.
 */
package com.pelnobex.campusm.attendanceV2.serviceRequests;

import android.content.ContentValues;

import java.util.LinkedHashMap;

/** The fields of one check-in; CheckinRequest sends them all (the password only keys the HMAC). */
public class CheckinRequestDataModel {
    /**
     * LinkedHashMap keeps keys in the order they were first set, so CheckinRequest copies them in
     * that order; setting a key again replaces its value without moving it.
     */
    final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
    String password;
    /**
     * CheckinRequest reads this by the names in its HMAC_KEYS; if it is null, every signed slot is
     * empty.
     */
    ContentValues dataForHMAC;

    public void setPassword(String v) { password = v; }
    public void setDataForHMAC(ContentValues v) { dataForHMAC = v; }
    public void setPersonId(String v) { fields.put("personId", v); }
    public void setStudentPersonId(String v) { fields.put("studentPersonId", v); }
    public void setEventRef(String v) { fields.put("eventRef", v); }
    public void setEventStart(String v) { fields.put("eventStart", v); }
    public void setEventEnd(String v) { fields.put("eventEnd", v); }
    public void setEventDesc(String v) { fields.put("eventDesc", v); }
    public void setDesc1(String v) { fields.put("desc1", v); }
    public void setDesc2(String v) { fields.put("desc2", v); }
    public void setDeviceId(String v) { fields.put("deviceId", v); }
    public void setDeviceTime(String v) { fields.put("deviceTime", v); }
    public void setDeviceLat(String v) { fields.put("deviceLat", v); }
    public void setDeviceLong(String v) { fields.put("deviceLong", v); }
    public void setDevicePrecision(String v) { fields.put("devicePrecision", v); }
    public void setDevicePlatform(String v) { fields.put("devicePlatform", v); }
    public void setLocCode(String v) { fields.put("locCode", v); }
    public void setLocationRef(String v) { fields.put("locationRef", v); }
    public void setIpAddress(String v) { fields.put("ipAddress", v); }
    public void setIsOffline(String v) { fields.put("isOffline", v); }
    public void setCheckInType(String v) { fields.put("checkInType", v); }
    public void setOtc(String v) { fields.put("otc", v); }
    public void setUserEmail(String v) { fields.put("userEmail", v); }
    public void setTimeStamp(String v) { fields.put("timeStamp", v); }
    public void setTeacherEmail(String v) { fields.put("teacherEmail", v); }
    public void setTeacherName(String v) { fields.put("teacherName", v); }
    /**
     * The only setter that stores a non-string (a Boolean), so the request gets a JSON boolean
     * rather than text.
     */
    public void setAttendanceExclude(boolean v) { fields.put("attendanceExclude", v); }
    public void setAbsenceReason(String v) { fields.put("absenceReason", v); }

    /**
     * Each getter returns null for a key never set; the casts assume the String setters were used.
     */
    public String getCheckInType() { return (String) fields.get("checkInType"); }
    public String getAbsenceReason() { return (String) fields.get("absenceReason"); }
    public String getEventRef() { return (String) fields.get("eventRef"); }
    public String getUserEmail() { return (String) fields.get("userEmail"); }
    public String getStudentPersonId() { return (String) fields.get("studentPersonId"); }
}
