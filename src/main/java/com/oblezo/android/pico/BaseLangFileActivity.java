/*
 * Base activity that sends all resource lookups through an app-wide custom Resources object. For
 * right-to-left languages it swaps each requested layout for an "_rtl" variant when one exists.
 * setContentView resolves the layout, inflates it, installs the view and then passes it to
 * LayoutManager for further processing.
 */
package com.oblezo.android.pico;

import android.content.res.Resources;
import android.view.View;

import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

/**
 * This class is suppose to be the first level base for all activities for
 * anyone who must to use the custom string file
 */
public class BaseLangFileActivity extends BaseActionBarActivity {
    private static final String TAG = "BaseLangFileActivity";

    public static final String RTL_LAYOUT_SUFFIX = "_rtl";
    /**
     * Compared against the lowercased current language id.
     */
    private static String[] rtlLanguages = { "iw", "he", "ar" };
    private int layoutViewId = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Resources getResources() {
        return PhApp.customResource;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The resolved id is stored, so LayoutManager receives the layout actually inflated rather
        // than the one requested.
        layoutViewId = getCorrectLayout(layoutResID);
        View v = View.inflate(this, layoutViewId, null);
        // Calls the View overload, not this method again.
        setContentView(v);
        LayoutManager.layoutParser(v, layoutViewId);
    }


    /**
     * if the layout is for RTL language return the RTL layout
     */
    public static int getCorrectLayout(int layoutResID) {
        if (checkIfRTLView()) {
            Log.d(TAG, "change layout to rtl layout if posible");
            layoutResID = changeIfRTLView(layoutResID);
        }
        return layoutResID;
    }

    public static boolean checkIfRTLView()
    {
        // Any exception, including a missing current language, makes the result false, so layouts
        // fall back to the default.
        try {
            String currentLanguage = ResourceManager.getInstance().getCurrentSto().getLanguageID();
            for (int i = 0; i < rtlLanguages.length; i++) {
                if (rtlLanguages[i].equals(currentLanguage.toLowerCase())) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Looks up the resource name of the layout, then the name with "_rtl" appended, so "help"
     * becomes "help_rtl". A missing name, a 0 result or an exception returns the original id.
     */
    private static int changeIfRTLView(int layoutResID) {
        int newLayout = 0;
        try {
            String key = ResourceManager.getInstance().getRLayoutKey(layoutResID);
            if (key != null && !key.equals("")) {
                newLayout = ResourceManager.getInstance().getRLayoutValue(key+RTL_LAYOUT_SUFFIX);
                if (newLayout != 0) {
                    Log.d(TAG, "changed layout to rtl layout");
                    return newLayout;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutResID;
    }

}
