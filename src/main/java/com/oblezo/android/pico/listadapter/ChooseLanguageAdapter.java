/*
 * Supplies the rows of a language chooser, each showing a language's display name and a check
 * icon. getView reuses a recycled row when one is given and sets the icon from whether the row's
 * language code equals the current language id (always hidden on the login screen). It then
 * applies the selection state, which sets the row background and decides the final icon
 * visibility. setSelectedPosition only stores the index and does not notify the list, so the
 * caller must make the list redraw for the highlight to move.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.LanguageManager;

import java.util.List;

public class ChooseLanguageAdapter extends BaseAdapter {
	
	private final Context context;
	private List<LanguageManager.DomainLanguage> languageList;
	private String currentLanguageId;
	/**
	 * -1 means no row is selected, because positions start at 0 and so no row can match until
	 * setSelectedPosition is called.
	 */
	private int currentSelectedPosition = -1;
	private boolean isLoginScreen = false;
	private int selectionColor;
	
	public ChooseLanguageAdapter(Context context, List<LanguageManager.DomainLanguage> languages, String currentLanguageId, int selectionColor, boolean isLoginScreen) {
		this.context = context;
		this.currentLanguageId = currentLanguageId;		
		this.languageList = languages;
		this.selectionColor = selectionColor;
		this.isLoginScreen = isLoginScreen;
	}

	@Override
	public int getCount() {
		return languageList.size();
	}

	@Override
	public Object getItem(int position) {
		return languageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		LanguageManager.DomainLanguage language = languageList.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.language_row), null);
		} else {
			rowView = convertView;
		}
		
		TextView languageTitle = (TextView) rowView.findViewById(R.id.language_title);
		languageTitle.setText(language.languageDisplayName);
		
		ImageView checkedIcon = (ImageView) rowView.findViewById(R.id.language_checked);
		
		// The icon is reset to INVISIBLE in the other branch because a recycled row may still show
		// the icon from the language it displayed before.
		if (currentLanguageId.equals(language.languageCode) && !isLoginScreen) {
			checkedIcon.setVisibility(View.VISIBLE);
		} else {
			checkedIcon.setVisibility(View.INVISIBLE);
		}
		
		//We add selection mode
		if(position == currentSelectedPosition) {
			// This block runs after the current-language check and sets the icon in both branches,
			// so the icon follows the selection: with the current language at position 2 and the
			// selected position at 4, only row 4 shows the icon.
			rowView.setBackgroundColor(this.context.getResources().getColor(selectionColor));
			checkedIcon.setVisibility(View.VISIBLE);
		} else {
			// A transparent background clears any highlight left on a recycled row by an earlier
			// selected position.
			rowView.setBackgroundColor(0x00000000);	
			checkedIcon.setVisibility(View.INVISIBLE);
		}
		
		
		return rowView;
	}
	
	public void setSelectedPosition(int position) {
		this.currentSelectedPosition = position;
	}

	public int getSelectedPosition() {
		return this.currentSelectedPosition;
	}
}
