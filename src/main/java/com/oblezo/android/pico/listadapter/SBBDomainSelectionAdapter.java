/*
 * Lists domains as rows that show a country name and flag, with one row optionally highlighted.
 * createHolder inflates each row once and stores its image and text views in a ViewHolder tag,
 * which getView reads back through getHolder on recycled rows. The highlight comes from
 * currentSelectedPosition. setSelectedPosition does not call notifyDataSetChanged, so the caller
 * must refresh the list before a new highlight appears.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.ResourceManager;

import java.util.List;

public class SBBDomainSelectionAdapter extends BaseAdapter 
{
	protected LayoutInflater mInflater;

	private List<DomainListObject> domainList;
	private Context context;
	/**
	 * Flag drawables are found by this prefix plus the lowercased country code, e.g.
	 * "country_selection_" + "de" gives country_selection_de.
	 */
	public static final String COUNTRY_IMAGE_PREFIX = "country_selection_";
	/**
	 * -1 matches no position, so no row is highlighted.
	 */
	private int currentSelectedPosition = -1;
	/**
	 * A color resource id, resolved in getView through getResources().getColor, not a color value.
	 */
	private int selectionColor;
	private static final String TAG = "SBBDomainSelectionAdapter";

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder
	{
		ImageView flagImage;
		TextView name;
	}

	public SBBDomainSelectionAdapter(Context context, List<DomainListObject> list, int selectionColor)
	{
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.domainList = list;
		this.selectionColor = selectionColor;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View holder;
		DomainListObject domainListObject = domainList.get(position);
		holder = getHolder(convertView, position);
		
		ViewHolder viewHolder = (ViewHolder) holder.getTag();
		viewHolder.name.setText(domainListObject.getCountryName());
		
		// fall back to a default flag when no drawable exists for the country code
		int countryDrawable = ResourceManager.getInstance().getRDrawableValue(COUNTRY_IMAGE_PREFIX + domainListObject.getCountryCode().toLowerCase());
		if (countryDrawable == 0)
		{
			countryDrawable = R.drawable.country_selection_bosnia;
		}
		viewHolder.flagImage.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(countryDrawable));
		// The background is set in both branches because a recycled row keeps the color from its
		// last use.
		if (position == currentSelectedPosition)
		{
			holder.setBackgroundColor(context.getResources().getColor(selectionColor));
		}
		else
		{
			holder.setBackgroundColor(Color.TRANSPARENT);
		}

		return holder;
	}
	
	/**
	 * Returns a non-null recycled view unchanged and expects it to carry the ViewHolder tag set by
	 * createHolder; only a null view causes inflation.
	 */
	private View getHolder(View convertView,int position)
	{
		if(convertView == null)
		{
			convertView = createHolder(convertView, position);
		}
		return convertView;
	}
	
	private View createHolder(View convertView, int position)
	{
		convertView = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.sbb_domain_selection_row), null);
		ViewHolder holder = new ViewHolder();
		holder.flagImage = (ImageView) convertView.findViewById(R.id.sbb_country_selection_row_iv);
		holder.name = (TextView) convertView.findViewById(R.id.sbb_selection_row_textview);
		convertView.setTag(holder);
		return convertView;
	}

	public int getCount() 
	{
		return domainList.size();
	}

	public Object getItem(int position) 
	{
		return domainList.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}
	
	public void setSelectedPosition(int position)
	{
		currentSelectedPosition = position;
	}
}
