/*
 * Drives the header strip above a dial pad: it chooses between a banner, a smart-dialer suggestion
 * panel, an add-contact bar or no header, and shows a country flag for the typed prefix. Keypad
 * input goes through editTextAppend, which rewrites the number field at the cursor, refreshes the
 * flag and starts a background contact search. The search result lands in smartDialercontacts,
 * which then decides the header type and fills the suggestion panel. currentDialPadHeaderType and
 * smartDialercontacts are shared by all header methods. fragmentDialPadView must be set before
 * initGUI runs, because every view is looked up from it.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.CountriesPrefix;
import com.oblezo.android.pico.keypad.CharacterConvertor;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.resource.BannerManager;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialPadHeaderFragment extends BaseFragment {
    static final String TAG = "BaseDialPadHeaderActivity";
    /**
     * Header mode last applied. updateDialPadHeaderType can overwrite it with ADD_CONTACT_BAR when
     * there are no suggestions, so it is not always the configured mode.
     */
    protected DialPadHeaderType currentDialPadHeaderType;
    protected LinearLayout SmartDialerContact;
    protected TextView countryName;
    protected ImageView countryImage;
    /**
     * Number of the contact shown in the suggestion panel. setSmartDialerPanel sets it, and
     * tapping the panel copies it into callTo.
     */
    protected String contactPhoneNumber;
    /**
     * Filled from a string-array resource by createCountriesPrefixList and searched by
     * showCountriesPrefix on each keypress.
     */
    private List<CountriesPrefix> countriesPrefixList = new ArrayList<CountriesPrefix>();
    public View fragmentDialPadView;
    protected EditText callTo;
    /**
     * Insertion index into callTo's text used by editTextAppend. It must stay between 0 and the
     * text length, or substring throws.
     */
    protected int textCorsorPosition;
    /**
     * Latest search result. Null means no search has finished or the field was cleared; null or
     * empty makes SMART_DIALER fall back to the add-contact bar.
     */
    private List<SyncContact> smartDialercontacts;
    /**
     * Cap on entries shown in the contact picker dialog; the picker array is capped at 99 as well.
     */
    private static final int maxIndex = 99;
    /**
     * Search in flight. It is cancelled before a new one starts, and a cancelled AsyncTask skips
     * onPostExecute, so an older query cannot overwrite newer results.
     */
    private UpdateSmartDialerTask updateSmartDialerTask = null;

    public void onResume() {
        super.onResume();
        // callTo is null until a subclass assigns it. An empty field triggers the reset branch of
        // updateSmartDialer so the header matches the current settings.
        if ((callTo != null) && (callTo.getText().toString().equals(""))){
            updateSmartDialer("");
        }
    }


    /**
     * Applies the configured header before any search has run. smartDialercontacts is still null
     * then, so a SMART_DIALER setting shows the add-contact bar at first.
     */
    protected void initGUI() {
        checkDialPadHeaderType();
        updateDialPadHeaderType(null);
        SmartDialerContact = (LinearLayout) fragmentDialPadView.findViewById(R.id.linearLayout_smartdialer_contact);
        SmartDialerContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the typed digits with the contact's full number and moves the cursor to
                // the end, so the next key appends. The search then reruns for the full number.
                callTo.setText(contactPhoneNumber);
                textCorsorPosition = contactPhoneNumber.length();
                updateSmartDialer(contactPhoneNumber);
            }
        });

        // This local variable shadows the field and holds the add-contact bar, not the suggestion
        // panel.
        LinearLayout SmartDialerContact = (LinearLayout) fragmentDialPadView.findViewById(R.id.add_contact_layout);
        SmartDialerContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = callTo.getText().toString();
                // A resource flag chooses the system contacts app or the in-app add/edit chooser
                // from BaseFragment.
                if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
                    AddressBookUtils.addContactToContactList(getActivity(), phoneNumber);
                } else {
                    addEditContact(phoneNumber);
                }
            }
        });

        View smartDialerListButton = fragmentDialPadView.findViewById(R.id.smart_dialer_expend_layout);
        smartDialerListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only with two or more results, because a single result is
                // already on the panel.
                if (smartDialercontacts != null) {
                    if (smartDialercontacts.size() > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.contact_list_tab_contacts));
                        // With 150 results the array holds 99 slots, and the loop stops at
                        // maxIndex, so only the first 99 names are listed.
                        CharSequence[] list = new CharSequence[smartDialercontacts.size() > 99 ? 99 : smartDialercontacts.size()];
                        for (int i = 0; i < smartDialercontacts.size() && i != maxIndex; i++) {
                            list[i] = smartDialercontacts.get(i).displayName;
                        }

                        builder.setItems(list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int location) {
                                // The dialog lists results in their stored order, so the tapped
                                // position indexes the same list.
                                SyncContact syncContact = smartDialercontacts.get(location);
                                setSmartDialerPanel(syncContact, callTo.getText().toString());
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        countryImage = (ImageView) fragmentDialPadView.findViewById(R.id.dialnumber_countrycodes_iv);
        countryName = (TextView) fragmentDialPadView.findViewById(R.id.dialnumber_countrycodes_tv);
        // The prefix table is built once per initGUI call, not on every keypress.
        createCountriesPrefixList();

    }

    /**
     * Inserts ch at the cursor, or clears the field when ch is empty. For text "1234" with the
     * cursor at 2 and ch "9", the result is "12934" and the cursor moves to 3. The flag and the
     * suggestions are then refreshed for the new text.
     */
    protected void editTextAppend(String ch) {
        String newPhoneNumber;

        if (ch.equals("")) {
            newPhoneNumber = "";
            textCorsorPosition = 0;
        } else {
            String currnetPhoneNumber = callTo.getText().toString();
            newPhoneNumber = currnetPhoneNumber.substring(0, textCorsorPosition) + ch + currnetPhoneNumber.substring(textCorsorPosition);
            textCorsorPosition = textCorsorPosition + ch.length();
        }
        callTo.setText(newPhoneNumber);
        showCountriesPrefix(newPhoneNumber);
        updateSmartDialer(newPhoneNumber);
    }

    /**
     * A banner wins over the smart dialer. With neither enabled, the header collapses entirely.
     */
    protected void checkDialPadHeaderType() {
        boolean smartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
        boolean bannerEnabled = BannerManager.isBannerEnabled();

        if (bannerEnabled) {
            currentDialPadHeaderType = DialPadHeaderType.BANNER;
        } else if (smartDialerEnabled) {
            currentDialPadHeaderType = DialPadHeaderType.SMART_DIALER;
        } else {
            currentDialPadHeaderType = DialPadHeaderType.NO_HEADER_GONE;
        }
    }

    /**
     * A null argument keeps the current mode. A SMART_DIALER mode with no results is stored as
     * ADD_CONTACT_BAR, so later null calls stay on the bar until checkDialPadHeaderType runs
     * again.
     */
    protected void updateDialPadHeaderType(DialPadHeaderType dialPadHeaderType) {

        if (dialPadHeaderType != null) {
            currentDialPadHeaderType = dialPadHeaderType;
        }

        View headerLayout = fragmentDialPadView.findViewById(R.id.linearLayout_title);
        View bannerLayout = fragmentDialPadView.findViewById(R.id.banner_layout);
        View smartDialerLayout = fragmentDialPadView.findViewById(R.id.smart_dialer_layout);
        View addContactLayout = fragmentDialPadView.findViewById(R.id.add_contact_layout);

        if (currentDialPadHeaderType == DialPadHeaderType.SMART_DIALER) {
            if (smartDialercontacts == null) {
                currentDialPadHeaderType = DialPadHeaderType.ADD_CONTACT_BAR;
            } else if (smartDialercontacts.isEmpty()) {
                currentDialPadHeaderType = DialPadHeaderType.ADD_CONTACT_BAR;
            }
        }

        // Every case sets all four views, so nothing from the previous mode stays visible.
        // INVISIBLE keeps the header's space, while GONE collapses it.
        switch (currentDialPadHeaderType) {
            case BANNER:
                headerLayout.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.VISIBLE);
                smartDialerLayout.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.GONE);
                // With no banner image, showBanner calls hideDialPadHeader, which re-enters this
                // method with ADD_CONTACT_BAR.
                showBanner();
                break;
            case SMART_DIALER:
                headerLayout.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.VISIBLE);
                addContactLayout.setVisibility(View.GONE);
                break;
            case ADD_CONTACT_BAR:
                headerLayout.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.VISIBLE);
                break;
            case NO_HEADER_INVISABLE:
                headerLayout.setVisibility(View.INVISIBLE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.INVISIBLE);
                addContactLayout.setVisibility(View.GONE);
                break;
            case NO_HEADER_GONE:
                headerLayout.setVisibility(View.GONE);
                bannerLayout.setVisibility(View.GONE);
                smartDialerLayout.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only a banner or the smart dialer is swapped for the add-contact bar. Any other mode is left
     * unchanged.
     */
    protected void hideDialPadHeader() {
        switch (currentDialPadHeaderType) {
            case BANNER:
            case SMART_DIALER:
                updateDialPadHeaderType(DialPadHeaderType.ADD_CONTACT_BAR);
                break;
            default:
                break;
        }

    }

    /**
     * Checks the banner flag again. A tap on the banner opens the configured redirect URL through
     * an ACTION_VIEW intent.
     */
    private void showBanner() {
        boolean bannerEnabled = BannerManager.isBannerEnabled();

        if (bannerEnabled) {
            ImageView bannerIV = (ImageView) fragmentDialPadView.findViewById(R.id.banner_imageView);
            Drawable bannerDrawable = BannerManager.getBanner();
            if (bannerDrawable != null) {
                bannerIV.setImageDrawable(bannerDrawable);
                bannerIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String link = getString(R.string.banner_redirect_url);

                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(link)));
                    }
                });
            } else {
                hideDialPadHeader();
            }
        }
    }

    protected enum DialPadHeaderType {
        SMART_DIALER,
        BANNER,
        ADD_CONTACT_BAR,
        NO_HEADER_INVISABLE,
        NO_HEADER_GONE
    }

    /**
     * Runs the contact search off the UI thread. doInBackground stores results and the query in
     * fields, which onPostExecute reads on the UI thread.
     */
    protected class UpdateSmartDialerTask extends AsyncTask<String, Void, Void> {

        private String newPhoneNumber;
        private List<SyncContact> results;

        /**
         * If nothing matched, the base header is recomputed. Otherwise the smart dialer is forced
         * on and the first match is shown.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(null);
            smartDialercontacts = results;

            if (smartDialercontacts == null || smartDialercontacts.isEmpty()) {
                // The recompute is needed because an earlier downgrade may have stored
                // ADD_CONTACT_BAR in place of SMART_DIALER.
                checkDialPadHeaderType();
                updateDialPadHeaderType(null);
            } else {
                updateDialPadHeaderType(DialPadHeaderType.SMART_DIALER);
                setSmartDialerPanel(smartDialercontacts.get(0), newPhoneNumber);
            }
        }


        @Override
        protected Void doInBackground(String... params) {
            try {
                newPhoneNumber = params[0];
                // Matches where the name spelled as keypad digits fits come first. The other
                // smart-dialer matches follow, minus any already present, so the same contact does
                // not appear twice.
                List<SyncContact> contacts = SyncContactsTable.getInstance().getSmartDialerContacts(newPhoneNumber);
                results = SyncContactsTable.getInstance().getContactsByNumberAsName(newPhoneNumber);

                contacts.removeAll(results);
                results.addAll(contacts);
                Log.d(TAG, "smart dialer results: " + results.size());
                // More than ten matches shows no suggestion at all. Otherwise contacts without
                // phones are dropped; for example, 3 matches with one phoneless leaves 2.
                if (results.size() <= 10) {

                    List<SyncContact> tmp = new ArrayList<SyncContact>();
                    for (SyncContact contact : results) {
                        if (contact.getPhones().isEmpty()) {
                            tmp.add(contact);
                        }
                    }

                    results.removeAll(tmp);
                } else {
                    results.clear();
                }

            } catch (Throwable e) {
                // Any failure counts as no matches, so the header reverts exactly as it does for
                // an empty search.
                results = new ArrayList<SyncContact>();
            }
            return null;
        }
    }

    /**
     * Does nothing when DeviceUtils reports the version at or below 4. A non-empty number starts a
     * fresh search. Null or empty cancels the pending search, clears the results and restores the
     * configured header.
     */
    protected void updateSmartDialer(String newPhoneNumber) {
        // smart dialer is not supported on old android versions
        boolean isOldVersion = DeviceUtils.isCurrentVersionLowerOrEqualTo(4);
        if(!isOldVersion){
            if (!((newPhoneNumber == null) || (newPhoneNumber.equals("")))) {
                boolean smartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
                boolean smartDialerStyleOnly = PicoUtils.getStringBoolean(R.string.enable_smart_dialer_style_only);
                // The style-only flag turns off searching even when the smart dialer is enabled.
                if (smartDialerEnabled && (!smartDialerStyleOnly)) {
                    if (updateSmartDialerTask != null){
                        updateSmartDialerTask.cancel(true);
                    }

                    updateSmartDialerTask = new UpdateSmartDialerTask();
                    updateSmartDialerTask.execute(newPhoneNumber);

                }
            } else {
                if (updateSmartDialerTask != null){
                    updateSmartDialerTask.cancel(true);
                }
                checkDialPadHeaderType();
                // Clearing the results before updating makes a SMART_DIALER setting show the
                // add-contact bar.
                smartDialercontacts = null;
                updateDialPadHeaderType(null);
            }
        }
    }

    /**
     * Fills the panel's count, photo, number and name for one contact, highlighting
     * newPhoneNumber. smartDialercontacts must be non-null, and the count shows at most 99.
     */
    protected void setSmartDialerPanel(SyncContact contact, String newPhoneNumber) {
        TextView counterCountTV = (TextView) fragmentDialPadView.findViewById(R.id.smartdialer_contact_count_tv);
        String counterCount = "";
        if (smartDialercontacts.size() > 0) {
            counterCount = String.valueOf(smartDialercontacts.size() > 99 ? 99 : smartDialercontacts.size());
        }
        counterCountTV.setText(counterCount);

        final ImageView contactImage = (ImageView) fragmentDialPadView.findViewById(R.id.smart_dialer_iv);
        // A photo is used only when it has more than one byte. From Ice Cream Sandwich on, the
        // large photo replaces it when available.
        if ((contact.getPhoto() != null) && (contact.getPhoto().length > 1)) {
            byte[] photo = contact.getPhoto();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(contact.id);
                if (largePhoto != null) {
                    photo = largePhoto;
                }
            }

            // The photo is scaled to the intrinsic size of the view's background drawable.
            int w = contactImage.getBackground().getIntrinsicWidth();
            int h = contactImage.getBackground().getIntrinsicHeight();
            BitmapDrawable pic = GUIUtils.resizeBitmapFromByte(photo, w, h);

            Drawable drawable = GUIUtils.optimaizeImageSize(getActivity(), pic);

            // Rounded photos are set as the image. Square photos replace the background instead.
            if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
                drawable = GUIUtils.convertBitmapToDrawable(AndroidAdapter.getContext(),
                        GUIUtils.getCroppedDrawable(drawable));
                contactImage.setImageDrawable(drawable);
            } else {
                contactImage.setBackgroundDrawable(drawable);
            }


        } else {
            // Clears the image and restores the default background so the previous contact's photo
            // does not remain.
            contactImage.setImageDrawable(null);
            contactImage.setBackgroundResource(R.drawable.default_contact_list_picture);
        }

        TextView sdPoneNumber = (TextView) fragmentDialPadView.findViewById(R.id.smartdialer_contact_phone_start_tv);
        List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
        // The shown number is the first phone containing the typed digits, or the first phone if
        // none does. Without phones, the number and name text keep their previous values.
        if (!(phones.isEmpty())) {
            contactPhoneNumber = phones.get(0).getNumber();
            for (SyncPhonesTable.SyncPhone phone : phones) {
                if (phone.getNumber().contains(newPhoneNumber)) {
                    contactPhoneNumber = phone.getNumber();
                    break;
                }
            }

            TextWithHighlighting highlightPoneNumber = new TextWithHighlighting(contactPhoneNumber);
            highlightPoneNumber.setForeColor(getResources().getColor(R.color.smart_dialer_text_phone_selected_color));
            highlightPoneNumber.setBackColor(getResources().getColor(R.color.smart_dialer_text_phone_background_selected_color));
            highlightPoneNumber.setSearchText(newPhoneNumber);
            highlightPoneNumber.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
            highlightPoneNumber.highlightText();
            sdPoneNumber.setText(highlightPoneNumber.getSpanned());

            TextView sdName = (TextView) fragmentDialPadView.findViewById(R.id.smartdialer_contact_name_tv);
            String name = contact.displayName;
            // The name is converted to keypad digits, and index is where the typed digits start in
            // that digit form.
            String nameAsNumber = CharacterConvertor.getInstance().getNumberFromString(name);
            int index = nameAsNumber.indexOf(newPhoneNumber);

            // added support for space names
            //Add space in name number and in search term for highlighting also for remain space in view
            for (int i = 0; i < name.length(); i++) {
                // Each space in the name is inserted at the same place in nameAsNumber to keep
                // positions aligned. A space inside the match goes into the search term too: with
                // index 0, term "252" and a space at 2, the term becomes "25 2".
                if (String.valueOf(name.charAt(i)).equals(" ")) {
                    nameAsNumber = nameAsNumber.substring(0, i) + " " + nameAsNumber.substring(i);

                    if (i > index && i < index + newPhoneNumber.length()) {
                        newPhoneNumber = newPhoneNumber.substring(0, i - index) + " " + newPhoneNumber.substring(i - index);
                    }
                }
            }

            // Built from the display name and its spaced digit form, then searched with the spaced
            // term so the highlight lines up with the name.
            TextWithHighlighting highlightPoneName = new TextWithHighlighting(name, nameAsNumber);
            highlightPoneName.setForeColor(getResources().getColor(R.color.smart_dialer_text_name_selected_color));
            highlightPoneName.setBackColor(getResources().getColor(R.color.smart_dialer_text_name_background_selected_color));
            highlightPoneName.setSearchText(newPhoneNumber);
            highlightPoneName.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
            highlightPoneName.highlightText();
            sdName.setText(highlightPoneName.getSpanned());
        }
    }

    private void createCountriesPrefixList() {
        String[] countriesPrefixRawList = AndroidAdapter.getContext().getResources().getStringArray(R.array.countries_prefix_list);
        countriesPrefixList = CountriesPrefix.createCountriesPrefixList(countriesPrefixRawList);
    }

    /**
     * A flag value of "0" disables this and leaves the flag views as they are. A matched prefix
     * loads assets/flags/ plus the upper-cased short name, so "fr" gives flags/FR.png. A missing
     * asset or no match hides both views.
     */
    protected void showCountriesPrefix(String newPhoneNumber) {
        String showUserPhoneNumber = getString(R.string.enable_flags_countries);
        if (!"0".equals(showUserPhoneNumber)) {
            CountriesPrefix currentCountriesPrefix = CountriesPrefix.checkCountryCode(countriesPrefixList, newPhoneNumber);
            if (currentCountriesPrefix != null) {
                Log.d(TAG, "show country flag");
                countryImage.setVisibility(View.VISIBLE);
                countryName.setVisibility(View.VISIBLE);
                try {

                    String file = "flags/" +currentCountriesPrefix.getShortName().toUpperCase() + ".png";
                    // load image
                    Bitmap bitmap = BitmapFactory.decodeStream(getResources().getAssets().open(file));
                    Drawable drw = new BitmapDrawable(bitmap);
                    countryImage.setBackgroundDrawable(drw);
                    countryName.setText(currentCountriesPrefix.getShortName());
                } catch (Exception e) {
                    Log.e(TAG, "we don't have a flag of this country", e);
                    countryImage.setVisibility(View.GONE);
                    countryName.setVisibility(View.GONE);
                }
            } else {
                countryImage.setVisibility(View.GONE);
                countryName.setVisibility(View.GONE);
            }
        }
    }
}
