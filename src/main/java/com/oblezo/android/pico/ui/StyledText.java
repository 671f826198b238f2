package com.oblezo.android.pico.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Builds text from parts, each with its own size (in dip) and optionally its own colour.
 */
public class StyledText {
	private final SpannableStringBuilder builder = new SpannableStringBuilder();

	public void addStyledText(String text, int size) {
		int start = builder.length();
		builder.append(text);
		// true makes size dip rather than pixels. Exclusive bounds keep later parts out of this
		// span: "ab" at 12 then "c" at 20 gives spans 0–2 and 2–3.
		builder.setSpan(new AbsoluteSizeSpan(size, true), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public void addStyledText(String text, int size, int color) {
		// start is taken before the size call so the colour covers exactly the same range.
		int start = builder.length();
		addStyledText(text, size);
		builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public Spanned getSpanned() {
		return builder;
	}
}
