/*
 * Shows a help-style HTML page in a WebView, with subclasses choosing the page through the content
 * page type and a string array resource passed to the constructor. onCreate prefers text from
 * PicoUtils.getHelpAbout for the page type's name, split into lines. If that is null it falls back
 * to the string array. Either way the lines become HTML and are loaded as UTF-8.
 */
package com.oblezo.android.pico;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Xml;
import android.webkit.WebView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class BaseWebViewActivity extends BaseToolbarActivity {

    protected final int stringArrayId; 
    protected final DistributionEnums.ContentPageType pageType;
    
    protected BaseWebViewActivity(DistributionEnums.ContentPageType pageType, int resourceId) {
        super();
        this.pageType = pageType;
        this.stringArrayId = resourceId;
    }
    
    protected static final int MENU_EXIT = 1091;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
        
        // The enum constant's name is the lookup key for the help text.
        String typeToGet = pageType.name();
        
        String[] data = null;
        String htmlToShow = null;
        WebView wv = (WebView) findViewById(R.id.unique_help_tv);        
        Spanned text = PicoUtils.getHelpAbout(typeToGet);
        if (text != null) {
            data = text.toString().split("\n");            
            htmlToShow = GeneralUtils.convertStringArrayToHtml(this,data); // convert the split data into fomated string
        } else {
            // The fallback reads from the application context's resources, not from this
            // activity's getResources.
            Resources resources = AndroidAdapter.getContext().getResources();
            data = resources.getStringArray(stringArrayId);
            htmlToShow = GeneralUtils.convertStringArrayToHtml(this,data); // convert the split data into fomated string
        }
        wv.loadData(htmlToShow, "text/html; charset=utf-8", "UTF-8");    
    }
    
    
    
}
