/*
 * A Spanned wrapper around a SpannableString of fullText that colors the first match of
 * searchText. highlightText finds the match in comparedText but applies the indexes to fullText,
 * so the two strings must line up character by character, for example an upper-cased copy for
 * case-insensitive search. Example: fullText "Hello World", comparedText "HELLO WORLD" and
 * searchText "WORLD" give start 6 and end 11, so "World" is colored. Each call adds new spans to
 * the same spannable without removing earlier ones.
 */
package com.oblezo.android.pico.ui;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

public class TextWithHighlighting implements Spanned {
	
	private String fullText;//Text itself
	private String comparedText ;//Text supposed to be compared to the searched text (it is supposed to be identical to 'fullText', with other changes (such as change to [uppercase])
	private Spanned spann; //The object that will be used to keep the highlighted text!!
	private String searchText; //the searched text, that will be highlighted.
	private int backColor = Color.GRAY; //the background color of the highlighted text
	private int foreColor = Color.RED;    //the fore color of the highlighted text
	/**
	 * The pair 0,0 means no match. An empty searchText also yields 0,0 and so highlights nothing.
	 */
	private int highlightStart, highlightend; //indexes for the text highlighting!
	private HighlightType highlightType = HighlightType.Only_BACKGROUND;
	
	public static enum HighlightType{
		Only_FOREGROUND,
		Only_BACKGROUND,
		FOREGROUND_AND_BACKGROUND,
	}
	
	/**
	 * searchText stays null until setSearchText is called. Calling highlightText before then makes
	 * indexOf throw, and the catch only prints the stack trace.
	 */
	public TextWithHighlighting(String fullText){
		this.spann = new SpannedString("");
		this.fullText = fullText;
		this.comparedText = fullText;
		this.spann = new SpannableString(fullText);
	}
			
	public TextWithHighlighting(String fullText, String comparedText){
		this.spann = new SpannedString("");
		this.fullText = fullText;
		this.comparedText = comparedText;
		this.spann = new SpannableString(fullText);
	}
		
	public TextWithHighlighting(String fullText, String searchText,
			int backColor,int foreColor, HighlightType highlightType) {
		this.fullText = fullText;
		this.comparedText = fullText;
		this.searchText = searchText;
		this.backColor = backColor;
		this.foreColor = foreColor;
		this.highlightType = highlightType;
		this.spann = new SpannableString(fullText);
		
	}
	
	public void highlightText(){
		try {
			getHighlightIndex();
			// A match at index 0 still passes this check, because its end equals the search
			// length.
			if(highlightStart!=0 || highlightend!=0){
				// The cast holds because every constructor ends by assigning a SpannableString.
				Spannable textToSpan = (Spannable) this.spann;
				switch (this.highlightType) {
				case Only_BACKGROUND:
					textToSpan.setSpan(new BackgroundColorSpan(this.backColor), highlightStart , highlightend,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;				
				case Only_FOREGROUND:
					textToSpan.setSpan(new ForegroundColorSpan(this.foreColor), highlightStart , highlightend,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				case FOREGROUND_AND_BACKGROUND:
					textToSpan.setSpan(new ForegroundColorSpan(this.foreColor), highlightStart , highlightend,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textToSpan.setSpan(new BackgroundColorSpan(this.backColor), highlightStart , highlightend,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
				this.spann = textToSpan;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	//compute the start and end indexes of the searched text
	private void getHighlightIndex(){
		if (comparedText.indexOf(searchText) < 0){
			highlightStart = 0;
			highlightend  = 0;
		}
		else{
			// Only the first occurrence is found, so later ones stay unhighlighted.
			highlightStart = comparedText.indexOf(searchText);
			highlightend = highlightStart + searchText.length();
		}	
	}
	

	
	//Spanned implementation
	public int getSpanEnd(Object tag) {
		return highlightend;
	}
	/**
	 * getSpanStart, getSpanEnd and getSpanFlags ignore the tag. They report the current highlight
	 * bounds and 0 flags, not the spans stored in spann.
	 */
	public int getSpanFlags(Object tag) {
		return 0;
	}
	
	public int getSpanStart(Object tag) {
		return highlightStart;
	}
	
	public <T> T[] getSpans(int start, int end, Class<T> type) {
		return spann.getSpans(start, end, type);
	}
	public int nextSpanTransition(int start, int limit, Class type) {
		return spann.nextSpanTransition(start, limit, type);
	}	
	/**
	 * Characters come from comparedText, while length and subSequence use fullText. When the two
	 * strings differ, callers see a mix of both.
	 */
	public char charAt(int index) {
		return this.comparedText.charAt(index);
	}
	public int length() {
		return this.fullText.length();
	}
	public CharSequence subSequence(int start, int end) {
		return this.fullText.subSequence(start, end);
	}
	
	//Getters and setters
		public String getFullText() {
			return fullText;
		}
		
		public String getSearchText() {
			return searchText;
		}

		public void setSearchText(String searchText) {
			this.searchText = searchText;		
		}
		
		public int getBackColor() {
			return backColor;
		}

		public void setBackColor(int backColor) {
			this.backColor = backColor;
		}
		
		public int getForeColor() {
			return foreColor;
		}

		public void setForeColor(int foreColor) {
			this.foreColor = foreColor;
		}

		public HighlightType getHighlightType() {
			return highlightType;
		}

		public void setHighlightType(HighlightType highlightType) {
			this.highlightType = highlightType;
		}

		public Spanned getSpanned(){
			return this.spann;	
		}


}
