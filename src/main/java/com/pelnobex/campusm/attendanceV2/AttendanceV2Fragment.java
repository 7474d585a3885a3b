/*
 * newInstance stores the page type and URL as fragment arguments. onCreateView builds a
 * JavaScript-enabled WebView, gives it an AttendanceV2WebViewClient made with that type, and loads
 * the URL. onResume registers the client as a TTStateManager observer and registers a receiver for
 * ACTION_DATA_CHANGED; onPause undoes both. So the page refreshes only while the fragment is
 * resumed. The receiver refreshes the student screen or the lecturer screen according to the type.
 */
package com.pelnobex.campusm.attendanceV2;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;

/** The attendance screen: the attendance page in a WebView driven by AttendanceV2WebViewClient. */
public class AttendanceV2Fragment extends Fragment {
    /**
     * Sent by CheckinHistoryCacher, scoped to this app's package, after it stores new history.
     */
    public static final String ACTION_DATA_CHANGED = "com.pelnobex.campusm.ATTENDANCE_DATA_CHANGED";
    public static boolean eventsFetching;
    public static long eventsLastUpdated;
    public static boolean studentsFetching;
    public static String studentsFetchError = "";

    private AttendanceV2WebViewClient client;
    private final BroadcastReceiver dataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Type "student" refreshes the student screen; any other type, including a missing
            // one, refreshes the lecturer screen.
            if ("student".equals(getArguments().getString("type"))) client.updateStudentScreen();
            else client.updateLecturerScreen();
        }
    };

    public static AttendanceV2Fragment newInstance(String type, String url) {
        AttendanceV2Fragment f = new AttendanceV2Fragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        client = new AttendanceV2WebViewClient(webView, (cmApp) getActivity().getApplication(), getActivity(),
                String.valueOf(getArguments().getString("type")));
        webView.setWebViewClient(client);
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        TTStateManager.INSTANCE.addObserver(client);
        IntentFilter filter = new IntentFilter(ACTION_DATA_CHANGED);
        // From Android 13 an export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app, which is how CheckinHistoryCacher sends them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(dataChanged, filter, Context.RECEIVER_NOT_EXPORTED);
        else getActivity().registerReceiver(dataChanged, filter);
    }

    @Override
    public void onPause() {
        // Both removals pair with onResume's registrations; unregistering a receiver that was
        // never registered would throw IllegalArgumentException.
        TTStateManager.INSTANCE.removeObserver(client);
        getActivity().unregisterReceiver(dataChanged);
        super.onPause();
    }
}
