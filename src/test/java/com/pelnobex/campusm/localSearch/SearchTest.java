/*
 * Checks local search over a fixed startup data set. setUp stores DATA as profile p's startup data
 * and builds a FragmentHolder, and each test calls one static cmSearchManager search with that
 * activity, with f reducing the results to one field. The last test drives the search screen
 * through its query box and result list.
 */
package com.pelnobex.campusm.localSearch;

import static com.pelnobex.campusm.localSearch.cmSearchManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.pelnobex.campusm.AppTestBase;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.ServiceConnect;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchTest extends AppTestBase {
    /**
     * org.json accepts the single quotes; each web2Data is a string holding JSON, an empty string
     * or text that does not parse.
     */
    private static final String DATA = "{'menu':[{'code':'1','desc':'Library','web2Data':'{\"action\":\"campusm://search\"}'},"
            + "{'code':'2','desc':'Library loans','web2Data':''},{'code':'3','desc':'My library','excludeFromSearch':'Y'},"
            + "{'code':'4','desc':'Library map','web2Data':'bad'},{'code':'5','desc':'Sport'}],"
            + "'pocketGuide':[{'itemNo':'1','desc':'Library','menuCode':'30','parentItemNo':'','content':'Open'},"
            + "{'itemNo':'2','desc':'Library hours','parentItemNo':'1','content':'8 to 8'},"
            + "{'itemNo':'3','desc':'Library cafe','searchMenuCode':'20','parentItemNo':'','url':'u'},"
            + "{'itemNo':'4','desc':'Sport','menuCode':'10','content':'the LIBRARY'}],"
            + "'positions':[{'posCode':'P1','desc':'Main Library','locCatDesc':'Study','mapCode':'M1'},"
            + "{'posCode':'P2','desc':'Library Annex','locCatDesc':'Study','mapCode':'M2'},{'posCode':'P3','desc':'Pool','mapCode':'M2'}],"
            + "'maps':[{'mapCode':'M1','desc':'Main'},{'mapCode':'M2','desc':'North'}],"
            + "'alerts':[{'code':'A1','title':'Library shut'},{'code':'A2','title':'Fees','message':'at the LIBRARY'},{'code':'A3','title':'Snow'}],"
            + "'searchSuggestions':[{'term':'library','area':'all'},{'term':'parking','area':'all'},{'term':'library map','area':'maps'}]}";
    private FragmentHolder a;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        app.profileId = "p";
        app.dh.saveStartupData("p", (HashMap<String, Object>) ServiceConnect.toJava(new JSONObject(DATA)));
        app.startupData = app.dh.getStartupData("p");
        app.refreshState();
        a = Robolectric.buildActivity(FragmentHolder.class).setup().get();
    }

    /**
     * Picks one field per result: 0 desc, 1 actions, 2 menu code, any other value the subtitle.
     */
    private static ArrayList<String> f(ArrayList<cmSearchResultData> results, int f) {
        ArrayList<String> out = new ArrayList<>();
        for (cmSearchResultData r : results)
            out.add(f == 0 ? r.getDesc() : f == 1 ? r.getActions() : f == 2 ? r.getMenuCode() : r.getSubTitle());
        return out;
    }

    @Test
    public void menuItemsSkipExcludedAndTakeTheWeb2DataAction() {
        // Item 1 uses the action in its web2Data; items 2 and 4, with empty or unparsable
        // web2Data, fall back to a menu-code action; item 3 is excluded and item 5 does not match.
        assertEquals(asList("campusm://search", "campusm://menu?menucode=2", "campusm://menu?menucode=4"), f(doSearchOnMenuItem("LIBRARY", a), 1));
    }

    @Test
    public void pgMatchesAnUppercaseQueryInDescOrContentUntilInterrupted() {
        ArrayList<cmSearchResultData> r = doSearchOnPG("LIBRARY", a);
        // Descriptions come back in lowercase, and Sport matches only through its content.
        assertEquals(asList("library", "library hours", "library cafe", "sport"), f(r, 0));
        assertEquals("campusm://pocketguide?pg_code=3", r.get(2).getActions());
        InterruptHandler t = new InterruptHandler();
        t.interrupted = true;
        assertTrue(doSearchOnPG("library", a, t).isEmpty());
    }

    @Test
    public void pocketGuideItemsAreSortedByMenuCodeFoundThroughTheParent() {
        // The cafe sorts first by its searchMenuCode 20; Library hours has no menu code and takes
        // 30 from parent item 1. Sport, whose content holds the word in capitals, is not found
        // here.
        ArrayList<cmSearchResultData> r = doSearchOnPocketGuide("library", a, null);
        assertEquals(asList("Library cafe", "Library", "Library hours"), f(r, 0));
        assertEquals(asList("20", "30", "30"), f(r, 2));
        assertEquals(asList("Sport"), f(doSearchOnPocketGuide("sport", a, null), 0));
    }

    @Test
    public void locationsArePrefixedWithTheirMapWhenThereAreSeveral() {
        // P1 on map M1 gives Main, Study and P2 on M2 gives North, Study; Pool does not match.
        assertEquals(asList("Main, Study", "North, Study"), f(doSearchOnLocation("library", a), 3));
    }

    @Test
    public void alertsMatchTitleOrMessage() {
        // A1 matches by title, A2 only by its message in capitals, A3 not at all.
        assertEquals(asList("campusm://alerts?selectCode=A1", "campusm://alerts?selectCode=A2"), f(doSearchOnAlerts("library", a), 1));
    }

    @Test
    public void foldersThenFilesUnderTheAppsRoot() throws Exception {
        File root = new File(app.getFilesDir(), "root");
        for (String f : new String[]{"Notes/library-list.txt", "Library Docs/plan.pdf", "other.txt"}) {
            new File(root, f).getParentFile().mkdirs();
            assertTrue(new File(root, f).createNewFile());
        }
        // The Library Docs folder comes before the file inside Notes though created later; ids are
        // paths under the files directory, and other.txt does not match.
        assertEquals(asList("campusm://resource?id=/root/Library Docs", "campusm://resource?id=/root/Notes/library-list.txt"),
                f(doSearchOnFiles("LIBRARY", a), 1));
    }

    @Test
    public void historyIsNewestFirstWithoutRepeatsAndRecommendations() {
        for (String term : new String[]{"lib", "sport", "library", "lib"})
            addSearchHistoryTerm(app, term, "all", "local");
        addSearchHistoryTerm(app, "libraries", "maps", "local");
        // Newest first with the repeated lib listed once; sport fails the prefix and libraries is
        // stored under the maps area.
        assertEquals(asList("lib", "library"), getSearchHistory(app, "li", "all", 5));
        assertEquals(asList("lib"), getSearchHistory(app, "li", "all", 1));
        // Suggestions of area all are matched by an uppercase prefix, leaving out parking and the
        // maps-area library map.
        assertEquals(asList("library"), getSearchRecommendations(app, "LIB", "all", "p", 5));
        assertEquals("library, parking, library map", testSuggestions(app));
    }

    @Test
    public void theScreenListsResultsOffersTermsAndPerformsATappedResult() throws Exception {
        a.performAction(new ActionBroker(a).parseUrlAction("campusm://search", true));
        idle();
        EditText query = a.findViewById(R.id.search_query);
        ListView list = a.findViewById(R.id.search_results);
        query.setText("Library");
        query.onEditorAction(0);
        waitFor(() -> list.getCount() == 14);
        // 3 menu items, 4 + 3 pocket guide, 2 locations, 2 alerts
        assertEquals(14, list.getCount());
        // Sections keep the order of the count above, so index 10 is the first location, its desc
        // and subtitle on two lines.
        assertEquals("Main Library\nMain, Study", list.getItemAtPosition(10));
        list.performItemClick(null, 0, 0);
        idle();
        // Tapping the first menu result performs its search action and adds a second back-stack
        // entry; the views are looked up again for that screen.
        assertEquals(2, a.getFragmentManager().getBackStackEntryCount());

        query = a.findViewById(R.id.search_query);
        ListView results = a.findViewById(R.id.search_results);
        query.setText("li");
        // Typing without submitting lists one entry, spelled as the query submitted above.
        assertEquals(1, results.getCount());
        assertEquals("Library", results.getItemAtPosition(0));
        query.setText("");
        query.onEditorAction(0);
        assertEquals(0, results.getCount());
    }
}
