/*
 * Stand-in: part of the small replacement for the app's server (stubs/server). It answers the
 * attendance services from the data file's "events", "students" and "checkinHistory" sections.
 */
package com.pelnobex.campusm.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

public class AttendanceServices {
    /** Monday 00:00 of the current week: event times in the data are hours after it. */
    static long weekStart() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static JSONArray students(JSONObject data, String eventRef) {
        JSONArray a = data.optJSONObject("students").optJSONArray(eventRef);
        return a == null ? new JSONArray() : a;
    }

    static boolean attends(JSONObject data, String eventRef, String personId) {
        JSONArray a = students(data, eventRef);
        for (int i = 0; i < a.length(); i++)
            if (personId.equals(a.optJSONObject(i).optString("personId"))) return true;
        return false;
    }

    static JSONArray history(JSONObject data, String personId) {
        JSONArray a = data.optJSONObject("checkinHistory").optJSONArray(personId);
        return a == null ? new JSONArray() : a;
    }

    static void register(StandInServer s) {
        // request {personId, start, end} (epoch ms): the person's events (taught or attended) starting in [start, end)
        s.handle("events", StandInServer.own(r -> {
            JSONObject data = s.data();
            String personId = r.optString("personId");
            long from = r.optLong("start"), to = r.optLong("end"), week = weekStart();
            JSONArray all = data.optJSONArray("events"), out = new JSONArray();
            JSONArray hist = history(data, personId);
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                String ref = e.getString("eventRef");
                boolean teaches = personId.equals(e.optString("teacherPersonId"));
                long start = week + (long) (e.getDouble("startOffsetHours") * 3600000L);
                if (start < from || start >= to || !(teaches || attends(data, ref, personId))) continue;
                JSONObject o = new JSONObject(e.toString());
                o.remove("startOffsetHours");
                o.remove("durationHours");
                o.put("start", start).put("end", start + (long) (e.getDouble("durationHours") * 3600000L));
                o.put("role", teaches ? "lecturer" : "student");
                for (int j = 0; j < hist.length(); j++)
                    if (ref.equals(hist.getJSONObject(j).optString("eventRef")))
                        o.put("checkinStatus", hist.getJSONObject(j).optString("checkinStatus"));
                out.put(o);
            }
            return new JSONObject().put("events", out);
        }));
        // request {personId, eventRef}: the event's students, only for its teacher
        s.handle("students", StandInServer.own(r -> {
            JSONObject data = s.data();
            String ref = r.optString("eventRef"), personId = r.optString("personId");
            JSONArray all = data.optJSONArray("events");
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (ref.equals(e.optString("eventRef")) && personId.equals(e.optString("teacherPersonId")))
                    return new JSONObject().put("students", students(data, ref));
            }
            return new JSONObject().put("students", new JSONArray());
        }));
        // request {personId}: the person's past check-ins
        s.handle("checkinHistory", StandInServer.own(r -> new JSONObject().put("checkinHistory", history(s.data(), r.optString("personId")))));
        // request: the check-in's fields and hmac, HMAC-SHA256 (hex) keyed with the sender's password of
        // personId|eventRef|locCode|checkInType|timeStamp; recorded in the student's checkinHistory
        s.handle("checkin", StandInServer.own(r -> {
            JSONObject data = s.data(), user = null;
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++)
                if (users.getJSONObject(i).getString("personId").equals(r.optString("personId"))) user = users.getJSONObject(i);
            String key = user == null || user.optString("password").isEmpty() ? "\0" : user.getString("password");
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(String.join("|", r.optString("personId"), r.optString("eventRef"), r.optString("locCode"),
                    r.optString("checkInType"), r.optString("timeStamp")).getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            if (user == null || !hex.toString().equals(r.optString("hmac")))
                return new JSONObject().put("error", "The check-in is not signed by a known user.");
            String ref = r.optString("eventRef"), student = r.optString("personId");
            if (r.optString("checkInType").equals("1")) {
                JSONArray all = data.optJSONArray("events");
                for (int i = 0; i < all.length(); i++)
                    if (ref.equals(all.getJSONObject(i).optString("eventRef")) && !r.optString("personId").equals(all.getJSONObject(i).optString("teacherPersonId")))
                        return new JSONObject().put("error", "Not the teacher of this event.");
                student = r.optString("studentPersonId");
                JSONArray a = students(data, ref);
                for (int i = 0; student.isEmpty() && i < a.length(); i++)
                    if (r.optString("userEmail").equalsIgnoreCase(a.getJSONObject(i).optString("email")))
                        student = a.getJSONObject(i).optString("personId");
            } else if (!attends(data, ref, student)) {
                return new JSONObject().put("error", "Not a student of this event.");
            }
            if (student.isEmpty())
                return new JSONObject().put("error", "Unknown student.");
            String status = r.optString("absenceReason").isEmpty() ? "present" : "absent";
            synchronized (data) {
                JSONObject all = data.getJSONObject("checkinHistory");
                JSONArray h = history(data, student), kept = new JSONArray();
                for (int i = 0; i < h.length(); i++)
                    if (!ref.equals(h.getJSONObject(i).optString("eventRef"))) kept.put(h.get(i));
                all.put(student, kept.put(new JSONObject().put("eventRef", ref).put("desc1", r.optString("desc1")).put("checkinStatus", status)
                        .put("checkinTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()))));
            }
            return new JSONObject().put("CheckinReturnStatus", new JSONObject().put("type", "S").put("checkinStatus", status));
        }));
    }
}
