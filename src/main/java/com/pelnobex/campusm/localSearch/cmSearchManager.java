package com.pelnobex.campusm.localSearch;

import android.app.Activity;
import android.content.Context;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.object.Alert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A helper class containing methods for searching through local data.
 * Each type of data requires it's own method
 */
public class cmSearchManager {

  /**
   * <p>
   * Search PocketGuide items for a matching search term.
   * e.g. all PocketGuide items whose description or content contains
   * the query string
   * </p>
   *
   * @param query    The search term to match results against
   * @param activity The activity whose application holds the data to search
   * @return An array of cmSearchResultData representing the results of the search
   */
  public static ArrayList<cmSearchResultData> doSearchOnPG(String query, Activity activity) {
    return cmSearchManager.doSearchOnPG(query, activity, null);
  }

  /**
   * Matches the query against each item's description and its looked-up content, both lowercased
   * with Locale.UK. When
   * interrupted, it returns an empty list instead of partial results.
   */
  public static ArrayList<cmSearchResultData> doSearchOnPG(String query, Activity activity, InterruptHandler t) {
    query = query.toLowerCase(Locale.UK);
    // The search returns an AL, so we need to join these records together into a searchResultObject
    cmApp app = (cmApp) activity.getApplication();
    ArrayList<cmSearchResultData> searchResults = new ArrayList<cmSearchResultData>();
    ArrayList<Object> pgItems = app.dh.getPGItemsFromProfileID(app.profileId);

    Iterator<Object> iterator = pgItems.iterator();
    HashMap nextObject;
    String desc;
    String itemNo;
    String content;
    while (iterator.hasNext()) {
      if (t != null && t.interrupted) {
        searchResults.clear();
        break;
      }
      Object o = iterator.next();
      if (!(o instanceof HashMap)) {
        continue;
      }
      nextObject = (HashMap) o;
      // A missing "desc" stays null, and the null check further down skips it.
      desc = (String) nextObject.get("desc");
      if (desc != null) desc = desc.toLowerCase(Locale.UK);
      itemNo = "";
      content = "";

      // only do when object exists
      if (nextObject.get("itemNo") != null) {
        // The section title is taken from the description, not the item number; "itemNo" is only
        // used for the content lookup.
        itemNo = (String) nextObject.get("desc");
        content = app.dh.getContentForItemNo((String) nextObject.get("itemNo"), app.profileId);

        if (content != null) {
          content = content.toLowerCase(Locale.UK);
        }
      }
      boolean descMatch = false;
      boolean contentMatch = false;

      if (desc != null) {
        if (desc.contains(query)) descMatch = true;
      }

      if (content != null) {
        if (content.contains(query)) contentMatch = true;
      }

      if (t != null && t.interrupted) {
        searchResults.clear();
        break;
      }

      // A description match alone is not enough; the item also needs content or a URL.
      if ((descMatch || contentMatch) && (content != null || nextObject.get("url") != null)) {
        cmSearchResultData sr = new cmSearchResultData();
        sr.setDesc(desc);
        if (nextObject.get("menuCode") != null) {
          sr.setActions("campusm://pocketguide?menu_code=" + nextObject.get("menuCode"));
        } else if (nextObject.get("itemNo") == null && nextObject.get("url") != null) {
          sr.setActions("campusm://openURL?url=" + nextObject.get("url"));
        } else {
          // Without a menu code, it links by item code, which may be null when there was neither
          // "itemNo" nor "url".
          sr.setActions("campusm://pocketguide?pg_code=" + nextObject.get("itemNo"));
        }
        sr.setDataType(1);
        sr.setMenuCode((String) nextObject.get("menuCode"));
        sr.setSectionTitle(itemNo);
        if (t != null && t.interrupted) {
          searchResults.clear();
          break;
        }
        searchResults.add(sr);
      }
    }
    return searchResults;
  }

  /**
   * <p>
   * Search PocketGuide items for a matching search term.
   * e.g. all PocketGuide items whose description contains
   * the query string
   * </p>
   *
   * @param query    The search term to match results against
   * @param activity The activity whose application holds the data to search
   * @return An array of cmSearchResultData representing the results of the search
   */
  public static ArrayList<cmSearchResultData> doSearchOnPocketGuide(String query, Activity activity, InterruptHandler t) {
    // Returns null when there is no activity, and an empty list when nothing matches. The query is
    // matched by the data helper, not here.
    if (activity != null) {
      cmApp app = (cmApp) activity.getApplication();
      String profileId = app.profileId;

      ArrayList<Object> data = app.dh.getPocketGuideItems(profileId, query, null);
      ArrayList<cmSearchResultData> searchResults = new ArrayList<cmSearchResultData>();

      for (Object o : data) {
        // An interrupt keeps the results gathered so far, unlike doSearchOnPG.
        if (t != null && t.interrupted) {
          break;

        }

        HashMap nextMap = (HashMap) o;

        // for each object, store its values into our searchResultData object
        cmSearchResultData sr = new cmSearchResultData();
        sr.setDataType(1);
        String menuCode = (String) nextMap.get("menuCode");
        // An empty menu code falls back to "searchMenuCode", and after that to the parent lookup
        // below.
        if (menuCode == null || menuCode.equals("")) {
          menuCode = (String) nextMap.get("searchMenuCode");
        }
        sr.setMenuCode(menuCode);
        sr.setDesc((String) nextMap.get("desc"));

        sr.setSectionTitle(null);

        // The item code takes precedence over the URL. If neither is present, no action is set.
        if (nextMap.get("itemNo") != null) {
          if (!((String) nextMap.get("itemNo")).equals("")) {
            sr.setActions("campusm://pocketguide?pg_code=" + nextMap.get("itemNo"));
          } else {
            if (nextMap.get("url") != null && !((String) nextMap.get("url")).equals("")) {
              sr.setActions("campusm://openURL?url=" + nextMap.get("url"));
            }
          }
        } else {
          if (nextMap.get("url") != null && !((String) nextMap.get("url")).equals("")) {
            sr.setActions("campusm://openURL?url=" + nextMap.get("url"));
          }
        }
        String parentID = (String) nextMap.get("parentItemNo");
        // A missing "parentItemNo" counts as empty, like a top-level item's.
        if (parentID == null || parentID.equals("")) {
          parentID = (String) nextMap.get("searchMenuCode");
        }
        if (menuCode == null || menuCode.equals("")) {
          menuCode = app.dh.getMenuCodeFromParentId(parentID, app.profileId);
          sr.setMenuCode(menuCode);
        }

        sr.setParentId(parentID);
        searchResults.add(sr);
      }

      // Sorts by numeric menu code; codes that are not integers sort after all the others.
      Collections.sort(searchResults, new Comparator() {
        public int compare(Object o1, Object o2) {
          // order by menuCode

          cmSearchResultData obj1 = (cmSearchResultData) o1;
          cmSearchResultData obj2 = (cmSearchResultData) o2;

          int v1 = Integer.MAX_VALUE;
          int v2 = Integer.MAX_VALUE;
          try {
            v1 = Integer.parseInt(obj1.getMenuCode());
          } catch (Exception e) {
          }
          try {
            v2 = Integer.parseInt(obj2.getMenuCode());
          } catch (Exception e) {
          }

          return Integer.compare(v1, v2);


        }
      });

      return searchResults;
    }
    return null;
  }

  public static ArrayList<cmSearchResultData> doSearchOnAlerts(String query, Activity activity) {
	  return cmSearchManager.doSearchOnAlerts(query, activity, null);
  }

  /**
   * Case-insensitive, Locale.UK substring match on the alert title or message; the query must not
   * be null.
   */
  public static ArrayList<cmSearchResultData> doSearchOnAlerts(String query, Activity activity, InterruptHandler t) {
    if (activity != null) {
      cmApp app = (cmApp) activity.getApplication();
      ArrayList<cmSearchResultData> searchResults = new ArrayList<cmSearchResultData>();
      ArrayList<Alert> alerts = app.getAlerts();
      // just consider the title and the message

      for (Alert a : alerts) {
        if (t != null && t.interrupted) {
          break;
        }

        String title = a.getTitle();
        String desc = a.getMessage();
        boolean titleMatch = false;
        boolean descriptionMatch = false;

        if (title != null) {
          if (title.toLowerCase(Locale.UK).contains(query.toLowerCase(Locale.UK))) {
            titleMatch = true;
          }
        }
        if (desc != null) {
          if (desc.toLowerCase(Locale.UK).contains(query.toLowerCase(Locale.UK))) {
            descriptionMatch = true;
          }
        }
        // a match on either the title or the message is enough
        if (descriptionMatch || titleMatch) {
          cmSearchResultData sr = new cmSearchResultData();
          sr.setDesc(title);
          sr.setDetail(desc);
          sr.setActions("campusm://alerts?selectCode=" + a.getCode());
          sr.setDataType(3);
          searchResults.add(sr);
        }
      }

      return searchResults;
    }
    return null;
  }

  /**
   * <P>
   * Search for a macthing location using the specified query.
   * </p>
   *
   * @param query    The search term to match results against
   * @param activity The activity whose application holds the data to search
   * @return An array of cmSearchResultData representing the results of the search
   */
  public static ArrayList<cmSearchResultData> doSearchOnLocation(String query, Activity activity) {
	  return cmSearchManager.doSearchOnLocation(query, activity, null, false);
  }
  
  public static ArrayList<cmSearchResultData> doSearchOnLocation(String query, Activity activity, InterruptHandler t, boolean strict) {
	  // Passes a null location filter, so results get no section title.
	  return cmSearchManager.doSearchOnLocation(query, activity, null, t, strict);
  }

  public static ArrayList<cmSearchResultData> doSearchOnLocation(String query, Activity activity, String locFilter, InterruptHandler t, boolean strict) {
    if (activity != null) {
      cmApp app = (cmApp) activity.getApplication();
      // The search returns an AL, so we need to join these records together into a searchResultObject

      ArrayList<Object> locations = app.dh.searchPositionByProfileId(query, app.profileId, locFilter, strict);
      ArrayList<cmSearchResultData> searchResults = new ArrayList<cmSearchResultData>();

      for (Object o : locations) {
        if (t != null && t.interrupted) {
          break;
        }

        // Queried again for every result, although it depends only on the profile.
        int mapsCount = app.dh.getMaps(app.profileId).size();

        HashMap nextObjectMap = (HashMap) o;

        // for each object, store its values into our searchResultData object
        String posDesc = (String) nextObjectMap.get("desc");
        String posNote = (String) nextObjectMap.get("note");
        String sectionTitle = (String) nextObjectMap.get("locCatDesc");

        // With several maps, the subtitle is prefixed with the map's description, for example
        // "Main Campus, Library". This assumes at least one map matches "mapCode".
        if (mapsCount > 1) {
          ArrayList<Object> maps = app.dh.getMaps(app.profileId, (String) nextObjectMap.get("mapCode"));
          HashMap mapHash = (HashMap) maps.get(0);
          sectionTitle = mapHash.get("desc") + ", " + nextObjectMap.get("locCatDesc");
        }

        cmSearchResultData sr = new cmSearchResultData();
        sr.setDesc(posDesc);
        sr.setDetail(posNote);
        sr.setSubTitle(sectionTitle);
        sr.setActions("campusm://uniloc?posCode=" + nextObjectMap.get("posCode"));
        sr.setMenuCode((String) nextObjectMap.get("posCode"));
        sr.setDataType(2);
        if (locFilter != null) {
          if (nextObjectMap.get("locCatDesc") != null) {
            sr.setSectionTitle((String) nextObjectMap.get("locCatDesc"));
          }
        }

        searchResults.add(sr);
      }
      return searchResults;
    }
    return null;
  }

  /*
   * <p>
   * Search for a matching menu item based on the query parameter passed in.
   * </p>
   *
   * @param query The search term to match results against
   * @param activity The activity whose application holds the data to search
   * @return An array of cmSearchResultData representing the results of the search
   */
  public static ArrayList<cmSearchResultData> doSearchOnMenuItem(String query, Activity activity) {
    return cmSearchManager.doSearchOnMenuItem(query, activity, null);
  }

  /**
   * Matches the description only, lowercased with Locale.UK. Entries that are not maps, that are
   * flagged "excludeFromSearch" = "Y", or that have no description are skipped.
   */
  public static ArrayList<cmSearchResultData> doSearchOnMenuItem(String query, Activity activity, InterruptHandler t) {
    if (activity != null) {
      cmApp app = (cmApp) activity.getApplication();
      ArrayList<cmSearchResultData> searchResults = new ArrayList<cmSearchResultData>();

      // The menu structure is simply an AL of Hash structures - which makes searching for items quite easy
      ArrayList<Object> menu = app.menu;

      // search each HashMap for matching entries.
      // the only real search term we can identify is the desc
      for (Object o : menu) {
        if (t != null && t.interrupted) {
          break;
        }

        if (!(o instanceof HashMap)) {
          continue;
        }
        HashMap nextObject = (HashMap) o;

        if(nextObject.get("excludeFromSearch")!=null
                && ((String)nextObject.get("excludeFromSearch")).equalsIgnoreCase("Y")){
          continue;
        }
        String desc = (String) nextObject.get("desc");

        // empty desc's are not viable for entry
        if (desc == null || desc.equals("")) {
          continue;
        }

        String lcDesc = desc.toLowerCase(Locale.UK);
        if (lcDesc.contains(query.toLowerCase(Locale.UK))) {
          // add to search array
          cmSearchResultData sr = new cmSearchResultData();
          sr.setDesc((String) nextObject.get("desc"));
          sr.setIconURL((String) nextObject.get("gridImg"));

          // A non-empty action in web2Data replaces the default menu link. Missing or invalid JSON
          // falls back to that link, because getString throws when the key is absent.
          if (nextObject.containsKey("web2Data") && nextObject.get("web2Data") != null && ((String) nextObject.get("web2Data")).length() > 0) {
            try {
              JSONObject jsonObjectFromText = new JSONObject((String) nextObject.get("web2Data"));

              if (jsonObjectFromText.getString("action") != null && jsonObjectFromText.getString("action").length() > 0) {
                sr.setActions(jsonObjectFromText.getString("action"));
              } else {
                sr.setActions("campusm://menu?menucode=" + nextObject.get("code"));
              }
            } catch (Exception e) {
              e.printStackTrace();
              sr.setActions("campusm://menu?menucode=" + nextObject.get("code"));
            }
          } else {
            sr.setActions("campusm://menu?menucode=" + nextObject.get("code"));
          }
          sr.setMenuCode((String) nextObject.get("code"));
          sr.setDataType(0);
          searchResults.add(sr);
        }
      }

      return searchResults;
    }
    return null;
  }

  public static void addSearchHistoryTerm(Context context, String term, String area, String type) {
    cmApp app = (cmApp) context.getApplicationContext();
    app.dh.insertSearchHistory(term, area, type);
  }

  public static String testSuggestions(Context context) {
    cmApp app = (cmApp) context.getApplicationContext();
    return app.dh.getAllWSSuggestions();
  }

  public static ArrayList<String> getSearchHistory(Context context, String query, String area, int maxResults) {
    if (context != null) {
      cmApp app = (cmApp) context.getApplicationContext();
      return app.dh.getSearchHistory(area, query, maxResults);
    }
    return null;
  }

  public static ArrayList<String> getSearchRecommendations(Context context, String query, String area, String profileId, int maxResults) {
    if (context != null) {
      cmApp app = (cmApp) context.getApplicationContext();
      return app.dh.getSearchSuggestions(query, area, profileId, maxResults);
    }
    return null;
  }

  /**
   * Folders come first, then files, both searched under "/root"; their data types are 5 and 4
   * respectively.
   */
  public static ArrayList<cmSearchResultData> doSearchOnFiles(String query, Context context) {
    FileManager fileManager = new FileManager(context);
    ArrayList<cmSearchResultData> searchResults = new ArrayList<cmSearchResultData>();

    /* ------   Folders  ------ */

    ArrayList<FolderData> folderDatas = fileManager.searchFolderByCondition(query, "/root");

    if (folderDatas != null) {
      for (FolderData folder : folderDatas) {
        cmSearchResultData searchData = new cmSearchResultData();
        searchData.setDesc(folder.getName());

        String action = "campusm://resource?id=" + folder.getPath();
        searchData.setActions(action);
        searchData.setDataType(5);

        searchResults.add(searchData);
      }
    }

    /* ------   File ------ */

    ArrayList<FileData> fileDatas = fileManager.searchFileByCondition(query, "/root");

    if (fileDatas != null) {
      for (FileData file : fileDatas) {
        cmSearchResultData searchData = new cmSearchResultData();
        searchData.setDesc(file.getFileName());

        String action = "campusm://resource?id=" + file.getPath();
        searchData.setActions(action);
        searchData.setDataType(4);

        searchResults.add(searchData);
      }
    }

    return searchResults;
  }

  /**
   * Shared flag polled by the search loops; setting it stops the current search at its next check.
   */
  public static class InterruptHandler {
    public volatile boolean interrupted = false;
  }
}
