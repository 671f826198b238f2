package com.oblezo.android.pico.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The popup menu before Android 3.0 (no PopupMenu there): a list dialog of the items.
 */
public class ACPopupMenuV10 extends IACPopupMenu {
	private final Context context;
	private final List<ACMenuItem> items = new ArrayList<ACMenuItem>();
	private ACOnMenuClickListener listener;

	/**
	 * The anchor view is not kept, because a list dialog is not anchored to a view.
	 */
	public ACPopupMenuV10(Context context, View v) {
		this.context = context;
	}

	@Override
	public void addMenu(int groupId, int itemId, int order, String label) {
		// groupId and order are ignored; items show in the order they were added.
		items.add(new ACMenuItem(itemId, label));
	}

	@Override
	public void show() {
		// Labels are built at show time, so items added later appear on the next show.
		String[] labels = new String[items.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = items.get(i).getTitle();
		new AlertDialog.Builder(context).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes labels, built in the same order as items; the listener's return
				// value is ignored.
				if (listener != null)
					listener.onMenuItemClick(items.get(which));
			}
		}).show();
	}

	@Override
	public void setOnMenuItemClickListener(ACOnMenuClickListener acOnMenuClickListener) {
		listener = acOnMenuClickListener;
	}
}
