/*
 * Turns a CheckinRequestDataModel into the JSON body for the "checkin" service. Each non-null
 * field is copied as is, then an "hmac" entry is added that signs five values from the model's
 * dataForHMAC with HMAC-SHA256, keyed by the model's password.
 */
package com.pelnobex.campusm.attendanceV2.serviceRequests;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.ServiceConnect;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CheckinRequest {
    /** The signed values, joined with '|' in this order (null as ""), HMAC-SHA256 in lower-case hex. */
    static final String[] HMAC_KEYS = {"personId", "eventRef", "locCode", "checkinType", "timeStamp"};

    public ServiceConnect getServiceConnectInstanceForCheckin(CheckinRequestDataModel model, cmApp app) {
        JSONObject request = new JSONObject();
        try {
            // A field set to null is left out of the request, the same as one never set.
            for (Map.Entry<String, Object> e : model.fields.entrySet())
                if (e.getValue() != null) request.put(e.getKey(), e.getValue());
            ArrayList<String> data = new ArrayList<>();
            for (String k : HMAC_KEYS) {
                String v = model.dataForHMAC == null ? null : model.dataForHMAC.getAsString(k);
                // A missing value still keeps its slot. For example, personId "p1", eventRef "e7",
                // no locCode, checkinType "S" and timeStamp "99" sign as "p1|e7||S|99".
                data.add(v == null ? "" : v);
            }
            // A key shorter than the block is zero-padded, so "\0" signs as the empty key would.
            String key = model.password == null || model.password.isEmpty() ? "\0" : model.password;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // SHA-256 gives 32 bytes, so the hex string is always 64 characters.
            for (byte b : mac.doFinal(String.join("|", data).getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            request.put("hmac", hex.toString());
        } catch (Exception e) {
            // Any failure, from JSON or the crypto provider, reaches the caller as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return new ServiceConnect(app, "checkin", request);
    }
}
