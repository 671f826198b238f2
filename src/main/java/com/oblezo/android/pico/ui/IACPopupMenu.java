/*
 * Abstract popup menu chosen per platform. createPopMenu returns ACPopupMenuV11 on API level 11
 * and above and ACPopupMenuV10 otherwise. Callers then add items, set an ACOnMenuClickListener and
 * show the menu through the abstract methods.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;

public abstract class IACPopupMenu {
	
	public interface ACOnMenuClickListener {
		abstract boolean onMenuItemClick(ACMenuItem item);
	}
	
	
	/**
	 * Id and title pair handed to ACOnMenuClickListener. As a non-static inner class, it needs an
	 * enclosing IACPopupMenu instance.
	 */
	public class ACMenuItem
	{
		private int itemId;
		private String title;
		

		public ACMenuItem(int id,String title) {
			this.setItemId(id);
			this.setTitle(title);
		}


		public int getItemId() {
			return itemId;
		}


		public void setItemId(int itemId) {
			this.itemId = itemId;
		}


		public String getTitle() {
			return title;
		}


		public void setTitle(String title) {
			this.title = title;
		}

	

		
	}
	
	
	
	public static IACPopupMenu createPopMenu(Context context,View v)
	{
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD&& Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			return new ACPopupMenuV11(context,v);
		else
			return new ACPopupMenuV10(context,v);
	}

	

	public abstract void addMenu(int groupId, int itemId, int order, String label);

	public abstract void show();

	public abstract void setOnMenuItemClickListener(
			ACOnMenuClickListener acOnMenuClickListener);


	
	

}
