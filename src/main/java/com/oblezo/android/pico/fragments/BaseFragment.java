/*
 * Base class for the app's fragments. onCreate creates a Handler and turns on the options menu.
 * Layouts are inflated and passed to LayoutManager through initFragment, and subclasses implement
 * the background, foreground, key and menu hooks. It also offers an add-or-edit contact chooser
 * that launches AddContactActivity, and a helper that builds custom tab views.
 */
package com.oblezo.android.pico.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.mvutil.Log;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    /**
     * Created in onCreate on the thread running it, and null before then.
     */
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setMenuVisibility(true);
        setHasOptionsMenu(true);
    }

    /**
     * Subclasses call this from their own onCreateView with a layout id. It inflates with no
     * parent, so the root's layout params are not resolved against the container. LayoutManager
     * then processes the view together with that layout id.
     */
    public View initFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {

        View fragmentView = inflater.inflate(layout, null);

        /*
         * add you logic to the child class you should always call this super method.
		 */
        super.onCreateView(inflater, container, savedInstanceState);
        LayoutManager.layoutParser(fragmentView, layout);
        return fragmentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // add you logic to the child class
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // now just call initFragment with your layout.
        return view;
    }


    /**
     * Called when the fragment is goes to the background.
     */
    public abstract void onBackground();

    /**
     * Called when the fragment goes to the foreground.
     */
    public abstract void onForeground();

    /**
     * Called when a key is pressed.
     *
     * @return boolean value: consume the event (true) or not (false)
     */
    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract Menu onMyPrepareOptionsMenu(Menu menu);

    public abstract boolean onMyOptionsItemSelected(MenuItem item);

    // -----------------------------------------------------------------------
    // Public
    // -----------------------------------------------------------------------

    public void addEditContact(String number) {
        addEditContact(number, null);
    }


    /**
     * Builds the AddContactActivity intent with the number, a CAMARA flag and an optional VCARD
     * before showing the chooser. Choice 0 sets IS_ADD true, choice 1 sets it false, and choice 2
     * only closes the dialog without starting anything.
     */
    public void addEditContact(final String number,  final String vCard) {
        final CharSequence[] items = {getString(R.string.upc_add_contact_title), getString(R.string.upc_edit_contact_title),
                getString(R.string.upc_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_to_contacts_title));
        builder.setIcon(BaseToolbarActivity.getPopUpIcon());

        final Intent intent = new Intent(getActivity(), AddContactActivity.class);
        intent.putExtra("CAMARA", true);
        intent.putExtra("NUMBER", number);

        if (vCard != null){
            intent.putExtra("VCARD", vCard);
        }


        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: // Add Contact
                        intent.putExtra("IS_ADD", true);
                        break;
                    case 1: // Edit Contact
                        intent.putExtra("IS_ADD", false);
                        break;
                    case 2:
                        dialog.cancel();
                        return;
                }
                startActivity(intent);
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();

    }

    /**
     * Inflates custom_tab against tabLayout without attaching it. When the tab_design_view flag is
     * set, the title is hidden and only the icon shows.
     */
    public static View getTabView(TabLayout tabLayout, int tab_title, int tab_icon) {
        View v = LayoutInflater.from(AndroidAdapter.getContext()).inflate(R.layout.custom_tab, tabLayout, false);
        TextView tv = (TextView) v.findViewById(R.id.tab_tv);
        tv.setText(AndroidAdapter.getContext().getResources().getString(tab_title));
        if (PicoUtils.getStringBoolean(R.string.tab_design_view)) {
            tv.setVisibility(View.GONE);
        }
        ImageView img = (ImageView) v.findViewById(R.id.tab_iv);
        img.setImageResource(tab_icon);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "fragment attached: " + getTag());
    }

    public void handleBundle(Bundle bundle) {
        // A null bundle is ignored; otherwise the TEST entry is only logged.
        if (bundle != null) {
            String test = bundle.getString("TEST");
            Log.d(TAG, "Test : " + test);

        }

    }
}
