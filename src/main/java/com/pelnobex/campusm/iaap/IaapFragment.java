/*
 * Builds a WebView that shows a product's page. The product is found through the instance id kept
 * in the fragment's arguments. JavaScript is on so the page can run. The client lets every load
 * through except URLs that contain "mawi/geolocation", which it hands to the geolocation helper.
 */
package com.pelnobex.campusm.iaap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.iaap_geolocation.IaapGeoLocationHelper;

import org.json.JSONObject;

/** Shows a product's page (its config's url); the page asks for the location by loading a mawi/geolocation URL. */
public class IaapFragment extends Fragment {

    public static IaapFragment newInstance(String instanceId) {
        IaapFragment fragment = new IaapFragment();
        Bundle args = new Bundle();
        args.putString("instanceId", instanceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cmApp app = (cmApp) getActivity().getApplication();
        // The id comes from the arguments set in newInstance; an unknown id leaves the config at
        // "{}".
        ProductsDataModel product = new ProductsDataModel(app, getArguments().getString("instanceId"));
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        final IaapGeoLocationHelper helper = new IaapGeoLocationHelper(getActivity(), app, webView, product);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.contains("mawi/geolocation")) {
                    // Returning false lets the WebView load an ordinary URL itself.
                    return false;
                }
                // Returning true stops the load, so the geolocation URL never opens as a page.
                helper.handleGeoLocationCallback();
                return true;
            }
        });
        try {
            // With the "{}" default config, getString("url") throws; the catch logs it and the
            // view stays blank.
            webView.loadUrl(new JSONObject(product.getProductConfig()).getString("url"));
        } catch (Exception e) {
            Dbg.e("IaapFragment : onCreateView : ", "" + e.getMessage());
        }
        return webView;
    }
}
