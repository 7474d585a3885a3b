/*
 * Holds an attendee's personId, as read from the attendees table by event and email.
 */
package com.pelnobex.campusm.attendanceV2;

public class AttendanceV2Student {
    private final String personId;

    public AttendanceV2Student(String personId) {
        this.personId = personId;
    }

    public String getPersonId() { return personId; }
}
