package com.ixlator.android.media.acnlp.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The grammars of one list set and the user tag they are stored under ("private" or "E").
 */
public class AcNlpContactLists {
	@Expose
	public List<AcNlpContactList> grammars = new ArrayList<AcNlpContactList>();
	@Expose
	public String user;
}
