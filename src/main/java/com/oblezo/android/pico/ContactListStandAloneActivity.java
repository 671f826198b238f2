/*
 * Hosts the contact list fragment as its own screen and returns the fragment's chosen result to
 * the activity that started it.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.fragments.ContactListFragment;

public class ContactListStandAloneActivity extends BaseToolbarActivity implements ContactListFragment.OnFragmentInteractionListener {
    public static final String PHONE_NUMBER = "phone_number";
    public static final String CONTACT_ID = "contact_id";

    public static final int PHONE_NR_SELECTION = 233;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_stand_alone);
        ContactListFragment holder = (ContactListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.contact_list_standalone_fragment);
    }

    @Override
    public void onFragmentInteraction(Intent data) {
        // The result code is PHONE_NR_SELECTION (233), not RESULT_OK, so the caller must match on
        // 233 to read the returned data.
        setResult(PHONE_NR_SELECTION, data);
        finish();
    }
}
