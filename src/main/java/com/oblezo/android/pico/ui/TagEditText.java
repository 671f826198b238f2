package com.oblezo.android.pico.ui;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A text field of comma-separated tags; the text after the last comma is still being typed. The
 * callback hears the typed text, the Enter key, a removed tag and a tag list that grew.
 */
public class TagEditText extends EditText {

	public interface Callback {
		void onNewText(String s);

		void onEnter(String s);

		void onRemoveText(String s, int index);

		void validateList(String[] list);
	}

	private Callback callback;
	private Handler handler;
	private List<String> tags = new ArrayList<String>();

	public TagEditText(Context context) {
		super(context);
		init();
	}

	public TagEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setOnSearchTextChange(Callback callback) {
		this.callback = callback;
	}

	/**
	 * With a handler the callback is posted; otherwise it runs at once on the calling thread.
	 */
	private void runOnHandler(Runnable runnable) {
		if (handler != null)
			handler.post(runnable);
		else
			runnable.run();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				textChanged(s.toString());
			}
		});
		setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key up fires onEnter, so one press reports once; key down still returns
				// false.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && callback != null) {
					// Read now, so the posted call sees the text as it was at the key press.
					final String typed = getTyped(getText().toString());
					runOnHandler(new Runnable() {
						@Override
						public void run() {
							callback.onEnter(typed);
						}
					});
					return true;
				}
				return false;
			}
		});
	}

	private static String getTyped(String text) {
		// "a,b,c" gives "c", "abc" gives "abc", "a," gives "".
		int comma = text.lastIndexOf(',');
		return comma < 0 ? text : text.substring(comma + 1);
	}

	private void textChanged(String text) {
		int comma = text.lastIndexOf(',');
		// Tags are everything before the last comma, and split with -1 keeps empty entries:
		// "a,,b," gives [a, "", b]. Text with no comma has no tags.
		final List<String> newTags = comma < 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(text.substring(0, comma).split(",", -1)));
		final String typed = getTyped(text);
		final List<String> oldTags = tags;
		// Replaced before the callback check, so the list stays current even with no callback.
		tags = newTags;
		if (callback == null)
			return;
		runOnHandler(new Runnable() {
			@Override
			public void run() {
				// The index is the first position where the lists differ. Old [a,b,c] and new
				// [a,c] report "b" at 1. Only one tag is reported even when several go at once.
				if (newTags.size() < oldTags.size()) {
					int index = 0;
					while (index < newTags.size() && newTags.get(index).equals(oldTags.get(index)))
						index++;
					callback.onRemoveText(oldTags.get(index), index);
				} else if (newTags.size() > oldTags.size()) {
					// Gets the whole new list, not only the added tags; a change that keeps the
					// count reports neither call.
					callback.validateList(newTags.toArray(new String[newTags.size()]));
				}
				// Fires on every change, after any removal or list call.
				callback.onNewText(typed);
			}
		});
	}
}
