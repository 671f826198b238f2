/*
 * Re-reads a layout's compiled XML after it has been inflated and, for each widget tag it
 * recognises, re-applies that widget's string and image resources. Texts and hints are passed
 * through PicoUtils.replaceKeyPhrasesWithAppInfo, and images are replaced by StateListDrawables
 * built from drawables named after the original plus a state suffix. layoutParser drives the walk:
 * for each matching start tag it fills a ViewAttributeObject and hands it to handelImages and
 * handleStrings, which find the widget by id under the root view passed in. Include tags recurse
 * into the included layout against the same root. ResourceManager maps between resource ids and
 * names, AndroidAdapter supplies the Context, and menuParser does a similar walk over a menu XML
 * to set item titles by position.
 */
package com.oblezo.android.pico.resource;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.mvutil.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Our local layout manager that can translate and change the global parts of the applications.
 */

public class LayoutManager {
    private static final String TAG = "LayoutManager";
    private Context context = null;

    /**
     * Resource ids read from one start tag, plus the root view to search and the widget kind. A
     * value of 0 means the attribute was absent, and -1 means it was present but not a resource
     * reference; later steps act only on values above 0, so both are skipped.
     */
    public static class ViewAttributeObject {
        public View view = null;
        public LayoutViewType layoutViewType = LayoutViewType.OTHER;
        public int id = 0;
        public int text = 0;
        public int hint = 0;
        public int background = 0;
        public int src = 0;
        public int style = 0;
        public int texton = 0;
        public int textoff = 0;
        public int layout = 0;
    }

    /**
     * Drawable-name suffixes paired with the state specs a StateListDrawable should match for
     * them. Declaration order matters: states are added in this order, and a StateListDrawable
     * picks the first entry whose spec matches. So selected+pressed is tried before selected or
     * pressed alone. SELECTED_PRESSED and PRESSED share the suffix "pressed", so the same drawable
     * is looked up for both.
     */
    public enum StateListDrawableType {

        SELECTED_PRESSED("pressed", new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}),
        SELECTED("selected", new int[]{android.R.attr.state_selected}),
        PRESSED("pressed", new int[]{android.R.attr.state_pressed}),
        /**
         * A negative attribute in a state spec matches when that state is absent, so this entry
         * applies while the view is disabled.
         */
        DISABLED("disabled", new int[]{-android.R.attr.state_enabled}),
        ENABLED("enabled", new int[]{android.R.attr.state_enabled}),
        CHECKED("checked", new int[]{android.R.attr.state_checked});

        private final String name;
        private final int[] typeid;

        StateListDrawableType(String name, int[] typeid) {
            this.name = name;
            this.typeid = typeid;
        }

        public String getName() {
            return name;
        }

        public int[] getTypeid() {
            return typeid;
        }
    }

    ;

    public enum LayoutViewType {

        TEXT_VIEW,
        EDIT_TEXT,
        CHECK_BOX,
        SWITCH,
        IMAGE_BUTTON,
        IMAGE_VIEW,
        BUTTON,
        INCLUDE,
        OTHER;

    }

    /**
     * Expects a tag name already lowercased by the caller, e.g. "ImageButton" arrives as
     * "imagebutton" and gives IMAGE_BUTTON. A fully qualified or custom tag name such as
     * "android.support.v7.widget.AppCompatTextView", null, or empty gives OTHER, which
     * layoutParser ignores.
     */
    public static LayoutViewType getLayoutViewTypeFromString(String viewName) {
        if (viewName == null || viewName.equals("")) {
            return LayoutViewType.OTHER;
        }

        switch (viewName) {
            case "textview":
                return LayoutViewType.TEXT_VIEW;
            case "edittext":
                return LayoutViewType.EDIT_TEXT;
            case "checkbox":
                return LayoutViewType.CHECK_BOX;
            case "switch":
                return LayoutViewType.SWITCH;
            case "imagebutton":
                return LayoutViewType.IMAGE_BUTTON;
            case "imageview":
                return LayoutViewType.IMAGE_VIEW;
            case "button":
                return LayoutViewType.BUTTON;
            case "include":
                return LayoutViewType.INCLUDE;
            default:
                return LayoutViewType.OTHER;
        }
    }

    /**
     * Walks the XML of layoutResID one event at a time and updates widgets inside view. The view
     * must already contain those widgets, because every lookup is by id under it. Parse and I/O
     * errors become a RuntimeException without the original cause, and the parser is closed in
     * every case.
     */
    public static void layoutParser(View view, int layoutResID) {
        // With no view given, a detached copy of the layout is inflated to search in.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater)
                    AndroidAdapter.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(layoutResID, null);
        }

        final Object object = view.getTag();

        // The tag is set only when empty, so a recursive call for an included layout keeps the
        // outer layout's key on the root view.
        if (object == null) {
            view.setTag(ResourceManager.getInstance().getRLayoutKey(layoutResID));
            Log.d(TAG, "Start Layout: " + ResourceManager.getInstance().getRLayoutKey(layoutResID));
        }

        XmlResourceParser parser = AndroidAdapter.getContext().getResources().getXml(layoutResID);
        try {


            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // Already started document
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName().toLowerCase();
                        LayoutViewType layoutViewType = getLayoutViewTypeFromString(name);

                        if (layoutViewType != LayoutViewType.OTHER) {
                            ViewAttributeObject viewAttributeObject = new ViewAttributeObject();
                            viewAttributeObject.view = view;
                            viewAttributeObject.layoutViewType = layoutViewType;

                            // Attributes are applied in list order, so when both style and
                            // background (or src) are present, whichever comes later wins. A style
                            // only wins for the values it actually defines.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i).toLowerCase();
                                switch (attributeName) {
                                    case "id":
                                        // getAttributeResourceValue returns the given default of
                                        // -1 when the value is not an @ reference, such as a
                                        // literal string.
                                        viewAttributeObject.id =
                                                parser.getAttributeResourceValue(i, -1);
                                        break;
                                    case "text":
                                        viewAttributeObject.text =
                                                parser.getAttributeResourceValue(i, -1);
                                        break;
                                    case "hint":
                                        viewAttributeObject.hint =
                                                parser.getAttributeResourceValue(i, -1);
                                        break;
                                    case "texton":
                                        viewAttributeObject.texton =
                                                parser.getAttributeResourceValue(i, -1);
                                        break;
                                    case "textoff":
                                        viewAttributeObject.textoff =
                                                parser.getAttributeResourceValue(i, -1);
                                        break;
                                    case "background":
                                        viewAttributeObject.background =
                                                parser.getAttributeResourceValue(i, -1);
                                        break;
                                    case "src":
                                        viewAttributeObject.src =
                                                parser.getAttributeResourceValue(i, -1);
                                        break;
                                    case "style":
                                        viewAttributeObject.style =
                                                parser.getAttributeResourceValue(i, -1);
                                        int[] colorAttrs = {
                                                android.R.attr.background,
                                                android.R.attr.src
                                        };
                                        // Reads background and src as defined by the style
                                        // resource itself, in the same order as colorAttrs, so
                                        // index 0 is background and index 1 is src.
                                        TypedArray ta = AndroidAdapter.getContext().obtainStyledAttributes(viewAttributeObject.style,
                                                colorAttrs);
                                        int tempBackground = ta.getResourceId(0, -1);
                                        int tempSrc = ta.getResourceId(1, -1);

                                        // A background or src set in the style replaces the one read so far
                                        if (tempBackground > 0) {
                                            viewAttributeObject.background = tempBackground;
                                        }

                                        if (tempSrc > 0) {
                                            viewAttributeObject.src = tempSrc;
                                        }

                                        // TypedArray must be recycled after use; it is done here,
                                        // after both values have been read.
                                        ta.recycle();
                                        break;
                                    case "layout":
                                        viewAttributeObject.layout =
                                                parser.getAttributeResourceValue(i, -1);
                                        // Parses the included layout against the same root view,
                                        // before this include tag's own images and strings are
                                        // handled.
                                        layoutParser(view, viewAttributeObject.layout);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Runs for every recognised tag. Both helpers do nothing useful unless
                            // the tag carried an id resource above 0.
                            handelImages(viewAttributeObject.view, viewAttributeObject);
                            handleStrings(viewAttributeObject.view, viewAttributeObject);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Cannot parse XML");
        } catch (IOException e) {
            throw new RuntimeException("Cannot parse XML");
        } finally {
            // Close the xml file
            parser.close();
        }
    }

    /**
     * Finds the resource name of src and of background, and for each one builds a
     * StateListDrawable from state variants named after it. The default image is added last with
     * an empty spec, so it matches only when no state entry does. Example: src "btn_play" with a
     * drawable "btn_play_pressed" yields pressed → btn_play_pressed, otherwise btn_play. The
     * drawable is applied only if at least one variant exists and the tag had an id.
     */
    private static void handelImages(View view, ViewAttributeObject viewAttributeObject) {

        boolean updateImage = false;
        String srcImageName = ResourceManager.getInstance().getRDrawableKey(viewAttributeObject.src);
        String backgroundImageName =
                ResourceManager.getInstance().getRDrawableKey(viewAttributeObject.background);

        if (viewAttributeObject.src > 0) {
            StateListDrawable states = new StateListDrawable();
            updateImage = addViewStates(srcImageName, states);
            states.addState(new int[]{},
                    ContextCompat.getDrawable(AndroidAdapter.getContext(), viewAttributeObject.src));

            // Only ImageView-based widgets get a replacement src; other widget kinds are left as
            // they are.
            if (updateImage && viewAttributeObject.id > 0) {
                View tmpImageButton = view.findViewById(viewAttributeObject.id);
                switch (viewAttributeObject.layoutViewType) {
                    case IMAGE_VIEW:
                    case IMAGE_BUTTON:
                        ((ImageView) tmpImageButton).setImageDrawable(states);
                        break;
                }
            }
        }

        if (viewAttributeObject.background > 0) {
            StateListDrawable states = new StateListDrawable();
            // Same procedure for the background. Besides image widgets, a BUTTON also receives it.
            updateImage = addViewStates(backgroundImageName, states);
            states.addState(new int[]{},
                    ContextCompat.getDrawable(AndroidAdapter.getContext(),
                            viewAttributeObject.background));

            if (updateImage && viewAttributeObject.id > 0) {
                View tmpImageButton = view.findViewById(viewAttributeObject.id);
                switch (viewAttributeObject.layoutViewType) {
                    case IMAGE_VIEW:
                    case IMAGE_BUTTON:
                        ((ImageView) tmpImageButton).setBackground(states);
                        break;
                    case BUTTON:
                        ((Button) tmpImageButton).setBackground(states);
                        break;
                }
            }
        }
    }

    /**
     * Adds one entry per StateListDrawableType whose drawable "<base>_<suffix>" exists, e.g. base
     * "icon" with DISABLED looks up "icon_disabled". Returns true if any variant was found. A
     * result above 0 from getRDrawableValue is treated as found.
     */
    private static boolean addViewStates(String baseStringName, StateListDrawable states) {
        boolean updateImage = false;
        for (StateListDrawableType stateListDrawableType : StateListDrawableType.values()) {
            String selectedImage = baseStringName + "_" + stateListDrawableType.getName();
            int selectedImageid = ResourceManager.getInstance().getRDrawableValue(selectedImage);
            if (selectedImageid > 0) {
                updateImage = true;
                states.addState(stateListDrawableType.getTypeid(),
                        ContextCompat.getDrawable(AndroidAdapter.getContext(),
                                selectedImageid));
            }
        }
        return updateImage;
    }

    /**
     * Re-sets text, hint or on/off labels from their string resources after replacing key phrases
     * via PicoUtils. Each string is fetched from the resource id read from the XML, not from the
     * view's current text. Any exception is caught and logged, e.g. a ClassCastException when the
     * id belongs to another widget kind, so one failing widget does not stop the layout walk.
     */
    private static void handleStrings(View view, ViewAttributeObject viewAttributeObject) {

        if (viewAttributeObject.id > 0) {
            try {
                View tmpView;
                String updatedText;
                switch (viewAttributeObject.layoutViewType) {
                    case IMAGE_BUTTON:
                    case BUTTON:
                    case CHECK_BOX:
                    case EDIT_TEXT:
                    case TEXT_VIEW:
                        // Every kind in this group is cast to TextView below; an IMAGE_BUTTON
                        // reaching that cast with a text or hint set would land in the catch
                        // block.
                        tmpView = view.findViewById(viewAttributeObject.id);
                        Log.d(TAG, "Start Layout: Create view type:" +
                                viewAttributeObject.layoutViewType + " id: " +
                                getViewID(tmpView.toString()));

                        if (viewAttributeObject.text > 0) {
                            updatedText =
                                    PicoUtils.replaceKeyPhrasesWithAppInfo
                                            (AndroidAdapter.getContext().getString(viewAttributeObject.text));
                            ((TextView) tmpView).setText(updatedText);
                        }

                        if (viewAttributeObject.hint > 0) {
                            updatedText =
                                    PicoUtils.replaceKeyPhrasesWithAppInfo
                                            (AndroidAdapter.getContext().getString(viewAttributeObject.hint));
                            ((TextView) tmpView).setHint(updatedText);
                        }

                        break;

                    // For a Switch only the on and off labels are updated here; its text and hint
                    // are not.
                    case SWITCH:
                        Log.d(TAG, "Switch 2");

                        Switch tmpSwitch = (Switch) view.findViewById(viewAttributeObject.id);
                        Log.d(TAG, "stringID: " + viewAttributeObject.text);

                        if (viewAttributeObject.texton > 0) {
                            updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo
                                    (AndroidAdapter.getContext().getString(viewAttributeObject.texton));
                            Log.d(TAG, "updatedText: " + updatedText);
                            tmpSwitch.setTextOn(updatedText);
                        }

                        if (viewAttributeObject.textoff > 0) {
                            updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo
                                    (AndroidAdapter.getContext().getString(viewAttributeObject.textoff));
                            Log.d(TAG, "updatedText: " + updatedText);
                            tmpSwitch.setTextOff(updatedText);
                        }

                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "error in handleStrings:  " + e);
            }
        }
    }

    /**
     * Pulls the id name out of a View's toString, which ends with "...:id/<name>}". Example:
     * "...app:id/ok_button}" gives "ok_button", because the substring starts after ":id/" and
     * drops the final character. Without ":id/" the whole string is returned.
     */
    private static String getViewID(String viewString) {
        String resString = viewString;
        int index = viewString.lastIndexOf(":id/");

        if (viewString != null && index != -1) {
            resString = viewString.substring((index + ":id/".length()), viewString.length() - 1);
        }

        return resString;
    }

    /**
     * Inflates without a parent, so the returned view is the layout's own root.
     */
    public static View inflateAndParse(int resource) {
        return inflateAndParse(resource, null);
    }

    /**
     * When root is non-null, LayoutInflater attaches the layout to it and returns root. Parsing
     * then searches the whole root tree, which must not hold other widgets with the same ids.
     */
    public static View inflateAndParse(int resource, ViewGroup root) {
        LayoutInflater layoutInflater = (LayoutInflater)
                AndroidAdapter.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(resource, root);

        layoutParser(view, resource);
        return view;
    }

    /**
     * Sets menu item titles in the order the title attributes appear in the XML. The n-th title
     * found goes to menu.getItem(n), so items must already exist in that same order. Items without
     * a title do not advance the index, which shifts all later titles onto earlier items. A title
     * that is not a string resource is used literally.
     */
    public static void menuParser(Menu menu, int layoutResID) {
        XmlResourceParser parser = AndroidAdapter.getContext().getResources().getXml(layoutResID);
        try {
            int eventType = parser.getEventType();
            int index = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName().toLowerCase();

                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i).toLowerCase();
                            switch (attributeName) {
                                case "title":
                                    int titleInt =
                                            parser.getAttributeResourceValue(i, -1);
                                    // getAttributeResourceValue returns -1 for a literal title, so
                                    // such titles fall back to the raw attribute text.
                                    String title = titleInt > 0
                                            ? AndroidAdapter.getContext().getString(titleInt)
                                            : parser.getAttributeValue(i);
                                    menu.getItem(index).setTitle(title);
                                    index++;
                                    break;
                            }
                        }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            throw new RuntimeException("Cannot parse XML");
        } catch (IOException e) {
            throw new RuntimeException("Cannot parse XML");
        } finally {
            // Close the xml file
            parser.close();
        }
    }
}
