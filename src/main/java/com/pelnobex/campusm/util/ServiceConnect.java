/*
 * callService POSTs the request as UTF-8 JSON to app.serviceUrl plus the service name and reads
 * the whole reply. Any failure, such as a network error, a status other than 200, or a reply that
 * is not a JSON object, is logged and answered with an empty map. Callers therefore never receive
 * null or an exception. toJava also converts the startup JSON that DataHelper stores.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** POSTs a JSON request to app.serviceUrl + service and answers the reply as maps, lists and Strings. */
public class ServiceConnect
{
	private final cmApp app;
	private final String service;
	private final JSONObject request;

	public ServiceConnect(cmApp app, String service, JSONObject request)
	{
		this.app = app;
		this.service = service;
		this.request = request;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> callService()
	{
		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection) new URL(app.serviceUrl + service).openConnection();
			// Waits up to 15 seconds to connect and 30 seconds for each read.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream os = c.getOutputStream())
			{
				os.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + c.getResponseCode());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream())
			{
				byte[] buf = new byte[8192];
				// read returns -1 at the end of the stream, which stops the loop. The bytes are
				// gathered first so that multibyte UTF-8 characters split across chunks decode
				// correctly.
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
			// A top-level JSON array fails here and leads to the empty-map answer.
			return (HashMap<String, Object>) toJava(new JSONObject(out.toString("UTF-8")));
		}
		catch (Exception e)
		{
			Dbg.e("ServiceConnect", service + ": " + e);
			return new HashMap<>();
		}
		finally
		{
			// The connection is released on every path, whether it returns or fails.
			if (c != null)
				c.disconnect();
		}
	}

	//JSONObject -> HashMap, JSONArray -> ArrayList, null -> null, anything else -> String
	public static Object toJava(Object json)
	{
		if (json instanceof JSONObject)
		{
			HashMap<String, Object> map = new HashMap<>();
			for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); )
			{
				String k = it.next();
				map.put(k, toJava(((JSONObject) json).opt(k)));
			}
			return map;
		}
		if (json instanceof JSONArray)
		{
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) json).length(); i++)
				list.add(toJava(((JSONArray) json).opt(i)));
			return list;
		}
		// Numbers and booleans become strings, e.g. 3 gives "3" and true gives "true".
		// JSONObject.NULL becomes null.
		return json == null || json == JSONObject.NULL ? null : String.valueOf(json);
	}
}
