/*
 * The field actions decides what the list's rows mean: when null the rows are offered terms, and
 * when set each row has the action at the same position. Text changes call offer, which reads
 * history and recommendations on the UI thread. search records the term and runs every area's
 * search on a new thread, then shows the results on the UI thread. stop flags the latest search's
 * InterruptHandler so that its results are dropped.
 */
package com.pelnobex.campusm.localSearch;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.ArrayList;

/**
 * The search screen: while typing, the list offers past terms and recommendations (a tap searches
 * for one); a search lists the results of every area (a tap performs the result's action).
 */
public class SearchFragment extends Fragment {
    private static final String AREA = "all";
    /**
     * The cap is applied to history and to recommendations separately, so up to ten terms can be
     * offered.
     */
    private static final int MAX_OFFERS = 5;

    private EditText query;
    private ArrayAdapter<String> adapter;
    // the action of each listed result; null while the list offers terms
    private ArrayList<String> actions;
    /**
     * The handler of the most recently started search; stop only flags this one.
     */
    private cmSearchManager.InterruptHandler running;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_fragment, container, false);
        query = v.findViewById(R.id.search_query);
        ListView list = v.findViewById(R.id.search_results);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (actions == null) {
                // setText fires afterTextChanged at once, so offer runs first and switches the
                // list to terms, and then search starts.
                query.setText(adapter.getItem(position));
                search();
                return;
            }
            ActionBroker.ActionInstance ai = new ActionBroker(getActivity()).parseUrlAction(actions.get(position), true);
            if (ai != null) ((FragmentHolder) getActivity()).performAction(ai);
        });
        // Any editor action, such as the keyboard's search or enter key, starts a search.
        query.setOnEditorActionListener((view, actionId, event) -> {
            search();
            return true;
        });
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                offer(s.toString().trim());
            }
        });
        return v;
    }

    private void offer(String q) {
        // Editing the text cancels the display of any search still running.
        stop();
        ArrayList<String> terms = new ArrayList<>();
        if (!q.isEmpty()) {
            Activity a = getActivity();
            ArrayList<String> more = cmSearchManager.getSearchHistory(a, q, AREA, MAX_OFFERS);
            more.addAll(cmSearchManager.getSearchRecommendations(a, q, AREA, ((cmApp) a.getApplication()).profileId, MAX_OFFERS));
            // Drops duplicates while ignoring case, keeping the first one met; e.g. history "Maps"
            // followed by recommendation "maps" leaves only "Maps".
            for (String term : more) if (terms.stream().noneMatch(term::equalsIgnoreCase)) terms.add(term);
        }
        // A null action list puts the list in term mode; an empty query gives an empty list.
        show(terms, null);
    }

    private void search() {
        stop();
        String q = query.getText().toString().trim();
        if (q.isEmpty()) {
            // A non-null empty action list means result mode with no rows, so taps cannot fall
            // back to term handling.
            show(new ArrayList<>(), new ArrayList<>());
            return;
        }
        Activity a = getActivity();
        // The term is saved to history before the search runs, even if the search is later
        // stopped.
        cmSearchManager.addSearchHistoryTerm(a, q, AREA, "local");
        // The thread keeps its own handler t, so a newer search replacing running cannot change
        // this thread's check.
        cmSearchManager.InterruptHandler t = running = new cmSearchManager.InterruptHandler();
        new Thread(() -> {
            ArrayList<cmSearchResultData> found = new ArrayList<>(cmSearchManager.doSearchOnMenuItem(q, a, t));
            found.addAll(cmSearchManager.doSearchOnPG(q, a, t));
            found.addAll(cmSearchManager.doSearchOnPocketGuide(q, a, t));
            found.addAll(cmSearchManager.doSearchOnLocation(q, a, t, false));
            found.addAll(cmSearchManager.doSearchOnAlerts(q, a, t));
            // The file search receives no handler, so stopping cannot reach it.
            found.addAll(cmSearchManager.doSearchOnFiles(q, a));
            ArrayList<String> texts = new ArrayList<>(), acts = new ArrayList<>();
            for (cmSearchResultData r : found) {
                String sub = r.getSubTitle() != null ? r.getSubTitle() : r.getDetail();
                // The subtitle wins even when empty, and then the detail is not shown; e.g. desc
                // "Library", no subtitle, detail "Open 9-5" gives "Library\nOpen 9-5".
                texts.add(sub == null || sub.isEmpty() ? r.getDesc() : r.getDesc() + "\n" + sub);
                acts.add(r.getActions());
            }
            a.runOnUiThread(() -> {
                // stop sets the flag from the UI thread, and this check also runs there, so a
                // search stopped before it posts its results is never shown.
                if (!t.interrupted) show(texts, acts);
            });
        }).start();
    }

    private void stop() {
        if (running != null) running.interrupted = true;
    }

    private void show(ArrayList<String> texts, ArrayList<String> acts) {
        // The actions and the rows are replaced together, so position n in the adapter always
        // matches actions.get(n).
        actions = acts;
        adapter.clear();
        adapter.addAll(texts);
    }
}
