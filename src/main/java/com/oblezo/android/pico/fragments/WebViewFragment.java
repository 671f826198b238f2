/*
 * Shows a web page inside a tab. The URL is a string resource with the customer id appended. The
 * installed WebViewClient keeps page navigation inside this view. The lifecycle, menu and key
 * hooks do nothing.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;

public class WebViewFragment extends BaseFragment{

    private View fragmentWebview;
    private WebView wb;
    public static int RESOURCE_ID = R.layout.activity_web_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The base onCreateView is still called, but its return value
        // is ignored, and this inflated view is what gets returned.
        fragmentWebview = inflater.inflate(RESOURCE_ID, null);
        super.onCreateView(inflater, container, savedInstanceState);

        wb = (WebView) fragmentWebview.findViewById(R.id.webView_intab);

        wb.getSettings().setJavaScriptEnabled(true);// Enable js
        // The customer id is appended directly to the resource text with no separator, so the
        // resource must end where the id should begin.
        wb.loadUrl(getString(R.string.bezeq_tab_link) + Prefs.getCustomerId());

        WebViewClient wbc = new WebViewClient();
        wb.setWebViewClient(wbc);

        return fragmentWebview;
    }

    /**
     * Builds this fragment's tab header from the web page title string and an icon drawable.
     */
    public static View getTabView(TabLayout tabLayout)
    {
        return getTabView(tabLayout, R.string.web_page_title, R.drawable.tab_icon_airplane_xml);
    }

    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        return menu;
    }

    @Override
    public void onForeground() {

    }

    @Override
    public void onBackground() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        return false;
    }
}
