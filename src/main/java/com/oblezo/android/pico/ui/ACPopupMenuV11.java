package com.oblezo.android.pico.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The popup menu on Android 3.0 and later: the platform PopupMenu anchored to the view.
 */
public class ACPopupMenuV11 extends IACPopupMenu {
	private final PopupMenu popupMenu;

	public ACPopupMenuV11(Context context, View v) {
		popupMenu = new PopupMenu(context, v);
	}

	@Override
	public void addMenu(int groupId, int itemId, int order, String label) {
		// The platform menu sorts items by order.
		popupMenu.getMenu().add(groupId, itemId, order, label);
	}

	@Override
	public void show() {
		popupMenu.show();
	}

	@Override
	public void setOnMenuItemClickListener(final ACOnMenuClickListener acOnMenuClickListener) {
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The listener is called without a null check. A null title becomes the text
				// "null" through String.valueOf.
				return acOnMenuClickListener.onMenuItemClick(new ACMenuItem(item.getItemId(), String.valueOf(item.getTitle())));
			}
		});
	}
}
