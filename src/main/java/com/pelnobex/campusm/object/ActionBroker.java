package com.pelnobex.campusm.object;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;

/** Reads app links: campusm://name?key=value&... and the legacy campusm://name&key=value&... */
public class ActionBroker {
    private static final String SCHEME = "campusm://";

    public static class ActionInstance {
        public String name;
        public HashMap<String, String> params = new HashMap<>();
    }

    public ActionBroker(Activity activity) {
    }

    public ActionInstance parseUrlAction(String url, boolean decode) {
        if (url == null || !url.regionMatches(true, 0, SCHEME, 0, SCHEME.length()))
            return null;
        String rest = url.substring(SCHEME.length());
        int q = rest.indexOf('?');
        return make(q < 0 ? rest : rest.substring(0, q), q < 0 ? "" : rest.substring(q + 1), decode);
    }

    public ActionInstance parseUrlActionLegacy(String url) {
        if (url == null || !url.regionMatches(true, 0, SCHEME, 0, SCHEME.length()))
            return null;
        String rest = url.substring(SCHEME.length());
        int a = rest.indexOf('&');
        return make(a < 0 ? rest : rest.substring(0, a), a < 0 ? "" : rest.substring(a + 1), true);
    }

    private static ActionInstance make(String name, String query, boolean decode) {
        if (!name.matches("\\w+"))
            return null;
        ActionInstance ai = new ActionInstance();
        ai.name = name;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty())
                continue;
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            ai.params.put(decode ? Uri.decode(k) : k, decode ? Uri.decode(v) : v);
        }
        return ai;
    }
}
