/*
 * Supplies list rows that show, for each region code in the given list, the country name in the
 * device's default locale followed by its international dialing code.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for text rows showing a country name and its dialing code
 */
public class PaltelCountryCodeListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The empty initial list is replaced by the constructor's argument, which is stored by
     * reference rather than copied, so the adapter sees later changes to that list.
     */
    private List<String> codes = new ArrayList<>();

    public PaltelCountryCodeListAdapter(Context context, List<String> codes) {
        this.context = context;
        this.codes = codes;
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String code = codes.get(position);

        // A recycled row is reused as is; only a new row is inflated, and it is inflated without a
        // parent.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.simple_text_row), null);
        }

        // An empty language plus the region code gives a Locale whose display country names that
        // region. For "DE" the row reads "Germany (+49)" under an English default locale, while a
        // code PhoneNumberUtil does not know yields country code 0.
        final Locale locale = new Locale("", code);

        TextView countryTv = (TextView)convertView.findViewById(R.id.simple_text_row_tv);
        countryTv.setText(locale.getDisplayCountry() + " " + "(+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(code) +")");

        return convertView;
    }
}
