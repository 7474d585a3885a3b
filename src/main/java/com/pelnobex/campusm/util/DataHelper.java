/*
 * The app's SQLite store, app.db, at version 1, with four tables. Startup data is stored as one
 * JSON text per profile. Every startup reader, such as pocket guide, positions, maps and
 * suggestions, parses that text again through getStartupData and ServiceConnect.toJava, then
 * filters it in memory. Search history is filtered in SQL. languagePack maps English text to its
 * translation for getDatabaseString.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.Dbg;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** The app database: startup data (one JSON row per profile), insight hits, search history, recent profiles. */
public class DataHelper extends SQLiteOpenHelper
{
	public static final String ANON_EMAIL = "anonymous@bigskyu.invalid";
	//The current profile's language pack: default English text -> translated text
	public static volatile HashMap<String, Object> languagePack = new HashMap<>();

	public DataHelper(Context context)
	{
		// SQLiteOpenHelper calls onCreate only when app.db does not exist yet.
		super(context, "app.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The primary key lets saveStartupData replace a profile's row, so each profile has one
		// row.
		db.execSQL("CREATE TABLE startup (profileId TEXT PRIMARY KEY, data TEXT)");
		db.execSQL("CREATE TABLE insight (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, description TEXT, profileId TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE searchHistory (id INTEGER PRIMARY KEY AUTOINCREMENT, term TEXT, area TEXT, type TEXT)");
		db.execSQL("CREATE TABLE recentProfile (profileId TEXT PRIMARY KEY, description TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public static String getDatabaseString(String text)
	{
		Object t = languagePack.get(text);
		// Missing keys and values that are not strings give back the text unchanged; e.g. "OK"
		// with no entry stays "OK".
		return t instanceof String ? (String) t : text;
	}

	public static String getDatabaseString(Context context, int resId)
	{
		return getDatabaseString(context.getString(resId));
	}

	public static boolean isAnonEmail(String email)
	{
		// Null, empty, or the anonymous address in any case all count as anonymous.
		return email == null || email.isEmpty() || ANON_EMAIL.equalsIgnoreCase(email);
	}

	public void saveStartupData(String profileId, HashMap<String, Object> data)
	{
		ContentValues cv = new ContentValues();
		cv.put("profileId", profileId);
		// JSONObject turns the nested maps and lists into JSON, which is stored as one text value.
		cv.put("data", new JSONObject(data).toString());
		getWritableDatabase().insertWithOnConflict("startup", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getStartupData(String profileId)
	{
		// A null profile, no row, or a read or parse error all give an empty map, so callers never
		// receive null.
		if (profileId != null)
			try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM startup WHERE profileId = ?", new String[]{profileId}))
			{
				if (c.moveToFirst())
					return (HashMap<String, Object>) ServiceConnect.toJava(new JSONObject(c.getString(0)));
			}
			catch (Exception e)
			{
				Dbg.e("DataHelper", "getStartupData: " + e);
			}
		return new HashMap<>();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Object> startupList(String profileId, String key)
	{
		Object o = getStartupData(profileId).get(key);
		// A missing key or a value that is not a list gives a new empty list.
		return o instanceof ArrayList ? (ArrayList<Object>) o : new ArrayList<>();
	}

	private static String lc(Object o)
	{
		// null becomes "", so the contains and equals tests below never meet null.
		return o == null ? "" : ((String) o).toLowerCase(Locale.UK);
	}

	public ArrayList<Object> getPGItemsFromProfileID(String profileId)
	{
		return startupList(profileId, "pocketGuide");
	}

	public String getContentForItemNo(String itemNo, String profileId)
	{
		// The first item with a matching itemNo wins; a null itemNo finds nothing.
		for (Object o : getPGItemsFromProfileID(profileId))
			if (itemNo != null && itemNo.equals(((HashMap<?, ?>) o).get("itemNo")))
				return (String) ((HashMap<?, ?>) o).get("content");
		return null;
	}

	//Items whose desc contains the query, any case
	public ArrayList<Object> getPocketGuideItems(String profileId, String query, String unused)
	{
		ArrayList<Object> found = new ArrayList<>();
		for (Object o : getPGItemsFromProfileID(profileId))
			if (lc(((HashMap<?, ?>) o).get("desc")).contains(lc(query)))
				found.add(o);
		return found;
	}

	//The menu code of the item parentId, or of its nearest ancestor that has one
	public String getMenuCodeFromParentId(String parentId, String profileId)
	{
		ArrayList<Object> items = getPGItemsFromProfileID(profileId);
		// The loop can run at most as many steps as there are items, which ends cyclic chains;
		// e.g. A's parent is B and B's parent is A, neither has a code, and the result is null.
		for (int depth = 0; parentId != null && depth < items.size(); depth++)
		{
			HashMap<?, ?> parent = null;
			// If several items share the itemNo, the last one is used.
			for (Object o : items)
				if (parentId.equals(((HashMap<?, ?>) o).get("itemNo")))
					parent = (HashMap<?, ?>) o;
			// A parent id not found among the items ends the search with null.
			if (parent == null)
				return null;
			String code = (String) parent.get("menuCode");
			if (code != null && !code.isEmpty())
				return code;
			parentId = (String) parent.get("parentItemNo");
		}
		return null;
	}

	//strict: the whole desc, else desc contains the query; a locFilter keeps only that locCatDesc
	public ArrayList<Object> searchPositionByProfileId(String query, String profileId, String locFilter, boolean strict)
	{
		ArrayList<Object> found = new ArrayList<>();
		for (Object o : startupList(profileId, "positions"))
		{
			HashMap<?, ?> p = (HashMap<?, ?>) o;
			String desc = lc(p.get("desc"));
			// For example, the query "Library" matches the desc "library" only when strict, and
			// also "Main Library" when not. locFilter must equal locCatDesc exactly.
			if ((strict ? desc.equals(lc(query)) : desc.contains(lc(query))) && (locFilter == null || locFilter.equals(p.get("locCatDesc"))))
				found.add(p);
		}
		return found;
	}

	public ArrayList<Object> getMaps(String profileId)
	{
		return startupList(profileId, "maps");
	}

	public ArrayList<Object> getMaps(String profileId, String mapCode)
	{
		ArrayList<Object> found = new ArrayList<>();
		for (Object o : getMaps(profileId))
			if (mapCode != null && mapCode.equals(((HashMap<?, ?>) o).get("mapCode")))
				found.add(o);
		return found;
	}

	public void insertSearchHistory(String term, String area, String type)
	{
		ContentValues cv = new ContentValues();
		cv.put("term", term);
		// A null area is stored as "", the same value getSearchHistory uses for a null area.
		cv.put("area", area == null ? "" : area);
		cv.put("type", type);
		getWritableDatabase().insert("searchHistory", null, cv);
	}

	//Newest first, each term once, those starting with the query
	public ArrayList<String> getSearchHistory(String area, String query, int max)
	{
		ArrayList<String> terms = new ArrayList<>();
		// Wildcards are escaped so the query matches literally as a prefix; e.g. "a_b" becomes
		// "a\_b%". SQLite's LIKE ignores ASCII case.
		String like = (query == null ? "" : query).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		// Grouping by term lists each exact term once, ordered by its newest insert; "Maps" and
		// "maps" are distinct terms.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT term FROM searchHistory WHERE area = ? AND term LIKE ? ESCAPE '\\' GROUP BY term ORDER BY MAX(id) DESC",
				new String[]{area == null ? "" : area, like}))
		{
			// max caps the rows read; a max of 0 gives an empty list.
			while (terms.size() < max && c.moveToNext())
				terms.add(c.getString(0));
		}
		return terms;
	}

	public ArrayList<String> getSearchSuggestions(String query, String area, String profileId, int max)
	{
		ArrayList<String> terms = new ArrayList<>();
		for (Object o : startupList(profileId, "searchSuggestions"))
		{
			HashMap<?, ?> s = (HashMap<?, ?>) o;
			// A null area accepts every area; otherwise the area must match exactly. The loop
			// still runs after the cap is reached but adds nothing more.
			if (terms.size() < max && lc(s.get("term")).contains(lc(query)) && (area == null || area.equals(s.get("area"))))
				terms.add((String) s.get("term"));
		}
		return terms;
	}

	//Every stored profile's suggestions, one string
	public String getAllWSSuggestions()
	{
		StringBuilder all = new StringBuilder();
		// Every stored profile's startup row is parsed again inside this cursor loop.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT profileId FROM startup", null))
		{
			while (c.moveToNext())
				for (Object o : startupList(c.getString(0), "searchSuggestions"))
					all.append(all.length() > 0 ? ", " : "").append(((HashMap<?, ?>) o).get("term"));
		}
		return all.toString();
	}

	public void insertInsightHit(String type, String desc, String profileId, long time)
	{
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("description", desc);
		cv.put("profileId", profileId);
		cv.put("time", time);
		// The row id autoincrements; the time is whatever the caller passes.
		getWritableDatabase().insert("insight", null, cv);
	}
}
