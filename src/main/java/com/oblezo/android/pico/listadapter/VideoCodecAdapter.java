/*
 * Binds a list of VideoCodec objects to rows that let the user enable codecs, reorder them and
 * pick a resolution for the selected one. Each getView call rebuilds the row's radio buttons and
 * listeners for its position, and the listeners mutate the shared codecsList in place and then
 * call notifyDataSetChanged so the rows are rebound. Selection is exclusive: tapping a row
 * deselects every codec before toggling the tapped one, and only the selected row shows its
 * resolution and reorder controls.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoCodecAdapter extends BaseAdapter {

	/**
	 * Held by reference and reordered or mutated in place by the row controls.
	 */
	private List<VideoCodec> codecsList;
	private Context context;
	private int viewId;
	private static final String TAG = "VideoCodecAdapter";

	public VideoCodecAdapter(List<VideoCodec> codecsList, Context ctx,int viewId) {
		super();
		this.codecsList = codecsList;
		this.context = ctx;
		this.viewId = viewId;
	}

	@Override
	public View getView(final int position, View codecRowView, ViewGroup parent) {
		if (codecRowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			codecRowView = inflater.inflate(viewId, parent, false);
		}

		// Captured by the row click listener below, which toggles this codec's selection.
		final VideoCodec cdc = codecsList.get(position);

		TextView name = (TextView) codecRowView
				.findViewById(R.id.codec_name_text);
		name.setText(cdc.getCodecMime().toString());

		TextView resolution = (TextView) codecRowView
				.findViewById(R.id.codec_resolution_text);
		resolution.setText(cdc.getCodecResolution().name());

		CheckBox chcBox = (CheckBox) codecRowView
				.findViewById(R.id.codec_enable_cb);
		chcBox.setChecked(cdc.isEnabled());
		// The codec is stored as the tag so the listener reads the codec bound to this view at
		// click time.
		chcBox.setTag(cdc);
		chcBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoCodec tmpCodec = (VideoCodec) v.getTag();
				// The matching codec is found by mime identity and its enabled flag is flipped;
				// the loop stops at the first match.
				for (VideoCodec codec : codecsList) {
					if (codec.getCodecMime() == tmpCodec.getCodecMime()) {
						codec.setEnabled(!codec.isEnabled());
						notifyDataSetChanged();
						break;
					}
				}
			}// end onClick

		});
		final Button upBtn = (Button) codecRowView.findViewById(R.id.button_up);
		upBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swapping with the previous entry moves this codec up one place; the up button is
				// disabled on row 0, keeping position minus one in range.
				Collections.swap(codecsList, position, position - 1);
				notifyDataSetChanged();

			}// end onClick

		});
		final Button downBtn = (Button) codecRowView
				.findViewById(R.id.button_down);
		downBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The down button is disabled on the last row, keeping position plus one in range;
				// a single-row list also disables it, since its only row is the last.
				Collections.swap(codecsList, position, position + 1);
				notifyDataSetChanged();

			}// end onClick

		});

		// With three codecs, row 0 gets up off and down on, row 2 gets up on and down off, and row
		// 1 gets both on; with a single codec, row 0 has both off.
		if (position == 0) {
			upBtn.setEnabled(false);
			downBtn.setEnabled(codecsList.size() > 1);
		} else if (position == codecsList.size() - 1) {
			upBtn.setEnabled(true);
			downBtn.setEnabled(false);
		} else {
			upBtn.setEnabled(true);
			downBtn.setEnabled(true);
		}

		RadioGroup resolutionLayout = (RadioGroup) codecRowView
				.findViewById(R.id.resolution_group);
		resolutionLayout.setTag(cdc.getCodecMime());
		// A recycled row may hold radio buttons of another codec, so the group is emptied before
		// being refilled.
		resolutionLayout.removeAllViews();

		ArrayList<VideoCodec.CODEC_RESOLUTION> resList = cdc.getAvailableResolutions();

		for (VideoCodec.CODEC_RESOLUTION res : resList) {
			RadioButton button = new RadioButton(this.context);
			button.setTag(cdc.getCodecMime());
			/* value for resolution is ID */
			button.setId(res.ordinal());

			button.setTextColor(context.getResources().getColor(R.color.video_list_codec_res));

			button.setText(res.name().toString());

			if (cdc.getCodecResolution() == res) {
				button.setChecked(true);
			} else {
				button.setChecked(false);
			}

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					VideoCodec.CODEC_MIME changedMime = (VideoCodec.CODEC_MIME) v.getTag();

					for (VideoCodec codec : codecsList) {
						if (codec.getCodecMime() == (changedMime)) {
							// The ordinal stored as the button id maps back to the resolution
							// through values(); a button whose id is 2 picks the third constant.
							codec.setCodecResolution(VideoCodec.CODEC_RESOLUTION.values()[v.getId()]);

						}

						notifyDataSetChanged();

					}// for

				}// end onClick
			});

			resolutionLayout.addView(button);

		}// for

		// Only the selected row shows its resolution choices and reorder buttons.
		if (cdc.isSelected()) {
			resolutionLayout.setVisibility(View.VISIBLE);
			upBtn.setVisibility(View.VISIBLE);
			downBtn.setVisibility(View.VISIBLE);
		} else {
			resolutionLayout.setVisibility(View.GONE);
			upBtn.setVisibility(View.GONE);
			downBtn.setVisibility(View.GONE);
		}

		codecRowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing every codec before applying the inverted flag keeps at most one codec
				// selected; clicking the already selected row leaves none selected.
				boolean isSelected = cdc.isSelected();
				for (VideoCodec codec : codecsList) {
					codec.setSelected(false);// deselect all
				}
				cdc.setSelected(!isSelected);// revert value

				notifyDataSetChanged();

			}// end onClick

		});

		return codecRowView;
	}

	@Override
	public int getCount() {

		return codecsList.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the boxed position, not the codec.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * update codecs list
	 * 
	 * @param codecsList
	 *            the codecsList to set
	 */
	public void setCodecsList(List<VideoCodec> codecsList) {
		// Listeners read this field at click time, so after replacement they act on the new list.
		this.codecsList = codecsList;
		notifyDataSetChanged();

	}

}// class end
