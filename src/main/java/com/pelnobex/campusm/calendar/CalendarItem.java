/*
 * Holds one calendar event's values, set in the constructor and read through getters.
 * attendanceExclude stays as text; UploadEventsJobService turns it into a boolean with
 * Boolean.parseBoolean, so only "true" in any case counts.
 */
package com.pelnobex.campusm.calendar;

import java.util.Date;

public class CalendarItem {
    /**
     * There are no setters; each field is assigned only in the constructor.
     */
    private final String eventRef, desc1, desc2, locCode, teacherEmail, teacherName, attendanceExclude;
    private final Date start, end;

    public CalendarItem(String eventRef, Date start, Date end, String desc1, String desc2, String locCode,
                        String teacherEmail, String teacherName, String attendanceExclude) {
        this.eventRef = eventRef;
        this.start = start;
        this.end = end;
        this.desc1 = desc1;
        this.desc2 = desc2;
        this.locCode = locCode;
        this.teacherEmail = teacherEmail;
        this.teacherName = teacherName;
        this.attendanceExclude = attendanceExclude;
    }

    public String getEventRef() { return eventRef; }
    public Date getStart() { return start; }
    public Date getEnd() { return end; }
    public String getDesc1() { return desc1; }
    public String getDesc2() { return desc2; }
    public String getLocCode() { return locCode; }
    public String getTeacherEmail() { return teacherEmail; }
    public String getTeacherName() { return teacherName; }
    public String getAttendanceExclude() { return attendanceExclude; }
}
