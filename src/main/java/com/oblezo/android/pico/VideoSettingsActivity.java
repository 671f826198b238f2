/*
 * Provides a screen that lists the available video codecs and a checkbox for enabling video. The
 * save button stores the codec list and the checkbox as the video preference, has MVPhoneCommands
 * update its codec list, and closes the screen. The reset button saves null and reloads the list
 * into the adapter. A checkbox change is reported at once through VideoCallbacks, but the
 * preference itself is only written on save.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.media.VideoCodecList;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.listadapter.VideoCodecAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.VideoCallbacks;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class VideoSettingsActivity extends BaseToolbarActivity {
	private static String TAG = "VideoSettingsActivity";

	ArrayList<VideoCodec> videoCodecsList;
	VideoCodecAdapter videoCodecAdapter;
	private boolean isCodecReorderState = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_settings);
		Log.d(TAG, "onCreate");
		isCodecReorderState = false;
		initGUI();
	}

	private void initGUI(){
		videoCodecsList = VideoCodecList.getInstance().getAvailableCodecs();
		// Clears every codec's selection first, so no row starts selected.
		for(VideoCodec codec : videoCodecsList){
			codec.setSelected(false);
		}
		videoCodecAdapter = new VideoCodecAdapter(videoCodecsList, this,
				R.layout.video_codec_row);
		ListView codecsListView = (ListView) findViewById(R.id.codecs_list);
		codecsListView.setAdapter(videoCodecAdapter);
		final CheckBox videoCb = (CheckBox) findViewById(R.id.enable_video_cb);

		Button saveCodecsButton = (Button) findViewById(R.id.save_reorder_button);
		saveCodecsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the list the adapter was given, which videoCodecsList references.
				VideoCodecList.getInstance().saveCodecs(videoCodecsList);
				Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN,(videoCb.isChecked()) ? Enums.BooleanExtended.TRUE:Enums.BooleanExtended.FALSE);
				MVPhoneCommands.updateVideoCodecList();
				finish();
			}
		});

		Button resetButton = (Button) findViewById(R.id.reset_codecs_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reassigns videoCodecsList, so a later save stores the reloaded list; unlike in
				// initGUI, these codecs are not deselected.
				VideoCodecList.getInstance().saveCodecs(null);
				videoCodecsList = VideoCodecList.getInstance().getAvailableCodecs();
				videoCodecAdapter.setCodecsList(videoCodecsList);
			}
		});

		boolean isVideoEnabled = Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE;
		videoCb.setChecked(isVideoEnabled);
		// The listener is added after setChecked, so the initial value does not trigger
		// videoStateChanged.
		videoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VideoCallbacks.videoStateChanged(isChecked);
			}
		});
	}
}
