/*
 * Turns an app link into an ActionInstance that holds a name and parameters. Both entry points go
 * through parse and then make. They differ only in the character that ends the name and in whether
 * keys and values are decoded. A null result means the text is not an app link or its name is not
 * all word characters.
 */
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
        return parse(url, '?', decode);
    }

    public ActionInstance parseUrlActionLegacy(String url) {
        return parse(url, '&', true);
    }

    /** The name runs up to the first separator; the key=value pairs follow it. */
    private static ActionInstance parse(String url, char separator, boolean decode) {
        if (url == null || !url.regionMatches(true, 0, SCHEME, 0, SCHEME.length()))
            return null;
        String rest = url.substring(SCHEME.length());
        int at = rest.indexOf(separator);
        return make(at < 0 ? rest : rest.substring(0, at), at < 0 ? "" : rest.substring(at + 1), decode);
    }

    private static ActionInstance make(String name, String query, boolean decode) {
        if (!name.matches("\\w+"))
            return null;
        ActionInstance ai = new ActionInstance();
        ai.name = name;
        // Empty pairs, such as those from "a=1&&b=2", are skipped. A repeated key keeps its last
        // value.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty())
                continue;
            // Only the first '=' splits a pair, so a value may itself contain '='.
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            ai.params.put(decode ? Uri.decode(k) : k, decode ? Uri.decode(v) : v);
        }
        return ai;
    }
}
