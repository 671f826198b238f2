/*
 * Base class for screens that use the support action bar. onCreate forces left-to-right layout,
 * hides the icon and title, turns the home button into a back button with a custom drawable and
 * background, and registers the activity with PhApp as current. It keeps the Menu passed to
 * onCreateOptionsMenu so subclasses can later inflate, add, clear or look up items. Those helpers
 * need onCreateOptionsMenu to have run first, and noMenu reports whether it has. Pressing home
 * finishes the activity, first starting the intent from setIntentClass if one is set. All resource
 * lookups go through PhApp.customResource because getResources is overridden.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;

public class BaseActionBarActivity extends ActionBarActivity {

	protected ActionBar actionBar;
	protected Handler handler;
	private Menu optionsMenu;
	private Intent intentClass;
	/**
	 * Private and only read; while it is false, onOptionsItemSelected handles the home press
	 * itself.
	 */
	private boolean useNavigate = false;
	/**
	 * Width and height in pixels that a contact image is scaled to before it is drawn beside the
	 * back arrow.
	 */
	private static final int ICON_SIZE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		handler = new Handler();

		// The theme must supply an action bar, because every later call dereferences this field.
		actionBar = getSupportActionBar();

		setActionBarIconGone();
		actionBar.setDisplayShowTitleEnabled(false);

		// enable the status bar icon and turn it into a 'Back' button
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		Drawable backIcon = getResources().getDrawable(R.drawable.btn_back);
		// define custom back icon
		actionBar.setHomeAsUpIndicator(backIcon);

		setActionBarBackgroung(R.drawable.bg_navigation_bar);

		// Together with onResume, onPause and onDestroy, this keeps PhApp pointing at whichever of
		// these activities is in front.
		PhApp.setCurrentActivity(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This stored reference is the only menu the helpers use; until this runs it is null and
		// restartMenu, inflateMenu, addToMenu, clearMenu and getMenuItem would throw.
		optionsMenu = menu;
		return true;
	}

	/**
	 * Re-invokes onCreateOptionsMenu on the same Menu so a subclass override can repopulate it
	 * from scratch.
	 */
	public void restartMenu() {
		optionsMenu.clear();
		onCreateOptionsMenu(optionsMenu);

	}

	protected void setActionBarTitleText(String text) {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(text);
	}

	protected void setActionBarSubTitleText(String text) {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(text);
	}

	protected void setActionBarTitleTextWithColor(String text, int color) {
		actionBar.setDisplayShowTitleEnabled(true);
		// Drops the alpha byte and formats six hex digits, e.g. a resolved color 0xFF336699
		// becomes "#336699", which the font tag then applies to the title text.
		String strColor = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(this,color));
		actionBar.setTitle(Html.fromHtml("<font color='" + strColor + "'>" + text + "</font>"));

	}

	protected void setActionBarSubTitleTextWithColor(String text, int color) {
		actionBar.setDisplayShowTitleEnabled(true);
		String strColor = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(this,color));
		actionBar.setSubtitle(Html.fromHtml("<font color='" + strColor + "'>" + text + "</font>"));
	}

	@SuppressWarnings("deprecation")
	protected void setActionBarBackgroung(int backgroung) {
		actionBar.setBackgroundDrawable(getResources().getDrawable(backgroung));
	}

	protected void setActionBarIconGone() {
		actionBar.setIcon(android.R.color.transparent);
	}

	protected void setActionBarIcon(byte[] icon) {

		// icon must hold encoded image bytes that BitmapFactory can decode.
		Bitmap original = BitmapFactory.decodeByteArray(icon, 0, icon.length, null);
		// Scaled to a square ICON_SIZE by ICON_SIZE with no filtering, whatever the source aspect
		// ratio.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(original, ICON_SIZE, ICON_SIZE, false);
		if(PicoUtils.getStringBoolean(R.string.enable_round_contact_images))
		{
			resizedBitmap = GUIUtils.getCroppedBitmap(resizedBitmap);
		}
		// The logo is turned off and the combined arrow-plus-image bitmap becomes the up
		// indicator, so the image acts as part of the home button.
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeAsUpIndicator(combineBackImage(new BitmapDrawable(getResources() , resizedBitmap)));
		
		original.recycle();
		
	}

	protected void setActionBarIcon(int icon) {

		Resources res = getResources();
		Drawable drawable = res.getDrawable(icon);
		// The cast requires the resource to be a bitmap drawable, or a ClassCastException is
		// thrown.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

		// Convert to byte array
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Re-encodes as JPEG so the byte-array overload can be reused; JPEG has no alpha channel,
		// so transparent pixels become opaque.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] bitMapData = stream.toByteArray();

		setActionBarIcon(bitMapData);

	}

	/**
	 * fillParent picks MATCH_PARENT or WRAP_CONTENT width, and gravity is always combined with
	 * CENTER_VERTICAL. The inflated view is returned so the caller can find its children.
	 */
	protected View setActionBarCustomLayout(int layout, int gravity, boolean fillParent) {

		ActionBar.LayoutParams lp;

		if (fillParent) {
			lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL);
		} else {
			lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL);
		}

		LayoutInflater inflator = LayoutInflater.from(this);
		View customNav = inflator.inflate(layout, null);

		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);

		return customNav;
	}

	protected void inflateMenu(int menuLayout) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(menuLayout, optionsMenu);

		// Called after inflation so that LayoutManager.menuParser receives the menu with the new
		// items already in it.
		LayoutManager.menuParser(optionsMenu, menuLayout);
	}

	protected void addToMenu(int itemId,int title,int icon) {
		 
		// Added with no group and default ordering, so the item appears after the existing items
		// in its category.
		MenuItem menuItem = optionsMenu.add(Menu.NONE,itemId,Menu.NONE,title);
		menuItem.setIcon(icon);
	}

	protected void clearMenu() {
		optionsMenu.clear();
	}

	protected void setIntentClass(Intent intentClass) {
		this.intentClass = intentClass;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean wasHandled = false;
		// handle the 'Up'\'Return' button
		if (item.getItemId() == android.R.id.home) {
			// Starts intentClass when set, always finishes the activity, and reports the event as
			// handled; other items fall through to super.
			if (!useNavigate) {
				if (intentClass != null) {
					startActivity(intentClass);
				}

				finish();
				wasHandled = true;
			}
		}

		if (wasHandled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Resources getResources() {
		// Every resource access in this activity, including its helpers and the drawables drawn
		// here, uses PhApp.customResource instead of the system Resources.
		return PhApp.customResource;
	}
	
	public MenuItem getMenuItem (int id)
	{
		// Linear scan of top-level items only, returning the first item whose id matches, or null.
		for (int i = 0; i < optionsMenu.size(); i++)
			if (optionsMenu.getItem(i).getItemId() == id)
				return optionsMenu.getItem(i);
		return null;
	}
	
	protected boolean noMenu()
	{
		return optionsMenu == null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears PhApp only if this activity is still registered, so a newer activity that has
		// already registered itself is not erased.
		if (PhApp.getCurrentActivity() == this) {
			PhApp.setCurrentActivity(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on every pause; onResume registers the activity again.
		PhApp.setCurrentActivity(null);
	};

	@Override
	protected void onResume() {
		super.onResume();
		PhApp.setCurrentActivity(this);
	}

	/**
	 * Draws onto a 160x100 canvas whose clip bounds equal the bitmap, so left is 0 and middle is
	 * 60. The back icon fills x 0 to 60 and the contact image fills x 60 to 160, a 100-pixel
	 * square that matches ICON_SIZE.
	 */
	private BitmapDrawable combineBackImage(BitmapDrawable contactImage) {
		
		Drawable backIcon  = getResources().getDrawable(R.drawable.btn_back);
		int backSize = 60;
		Bitmap bitmap = Bitmap.createBitmap(160,100, Bitmap.Config.ARGB_8888);
		Canvas canvas  = new Canvas(bitmap);
		Rect imageBounds = canvas.getClipBounds();
		int middle = imageBounds.left + backSize;
		backIcon.setBounds(imageBounds.left, imageBounds.top, middle, imageBounds.bottom);
		backIcon.draw(canvas);
		contactImage.setBounds(middle, imageBounds.top, imageBounds.right, imageBounds.bottom);
		contactImage.draw(canvas);
		
		return new BitmapDrawable(getResources() , bitmap);

	}

}
