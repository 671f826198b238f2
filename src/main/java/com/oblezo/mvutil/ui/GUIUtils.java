package com.oblezo.mvutil.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for the user interface: text, toasts, dialogs, images, keyboard and keyguard.
 */
public class GUIUtils {

	/**
	 * What an are-you-sure popup runs for each answer.
	 */
	public interface ExecuteAreYouSure {
		void executeOnYes();

		void executeOnNo();
	}

	/**
	 * One lock for the process, created on the first disable and reused so that reenable acts on
	 * the same lock.
	 */
	private static KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * The last context given to disableKeyguard or enableKeyguard; stopVibrator uses it.
	 */
	private static Context keyguardContext;

	public static void createToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows an alert dialog. A button is shown only when its listener is set; icon -1 shows none.
	 */
	public static Dialog createAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener okButton,
			String okButtonLabel, DialogInterface.OnClickListener cancelButton, String cancelButtonLabel, int icon) {
		return createAlertDialog(context, title, msg, okButton, okButtonLabel, cancelButton, cancelButtonLabel, icon, null);
	}

	public static Dialog createAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener okButton,
			String okButtonLabel, DialogInterface.OnClickListener cancelButton, String cancelButtonLabel, int icon,
			DialogInterface.OnKeyListener keyListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		builder.setMessage(msg);
		if (icon != -1)
			builder.setIcon(icon);
		if (okButton != null)
			builder.setPositiveButton(okButtonLabel, okButton);
		if (cancelButton != null)
			builder.setNegativeButton(cancelButtonLabel, cancelButton);
		if (keyListener != null)
			builder.setOnKeyListener(keyListener);
		Dialog dialog = builder.create();
		// The dialog is already showing; it is returned so callers can dismiss it.
		dialog.show();
		return dialog;
	}

	public static void areYouSurePopup(Context context, String title, String text, final ExecuteAreYouSure execute,
			String yesLabel, String noLabel) {
		// Both listeners are always set, so the popup always has a yes and a no button.
		createAlertDialog(context, title, text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				execute.executeOnYes();
			}
		}, yesLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				execute.executeOnNo();
			}
		}, noLabel, -1);
	}

	public static void closeKeyBoard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view supplies the window token; without a view nothing is hidden.
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static Bitmap convertResourceToBitmap(Context context, int resourceId) {
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}

	public static Drawable convertBitmapToDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Decodes an image and scales it to width x height; a size of 0 keeps the image's own size.
	 */
	public static BitmapDrawable resizeBitmapFromByte(byte[] image, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		// Both sizes must be positive to scale. If decoding fails, bitmap stays null and the
		// drawable is built with null.
		if (bitmap != null && width > 0 && height > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * The image as a drawable for the screen density of the context.
	 */
	public static Drawable optimaizeImageSize(Context context, BitmapDrawable drawable) {
		return new BitmapDrawable(context.getResources(), drawable.getBitmap());
	}

	/**
	 * The bitmap cut to a circle fitting its shorter side.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The circle is drawn first as the destination. SRC_IN then keeps bitmap pixels only where
		// the circle is.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centers the square: a 200x100 bitmap gives size 100, left 50, top 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	public static Bitmap getCroppedDrawable(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// The intrinsic size is -1 for a drawable without one, and createBitmap needs positive
			// sizes, so each side is at least 1.
			bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return getCroppedBitmap(bitmap);
	}

	/**
	 * Lets a call screen show over the lock screen.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void disableKeyguard(Context context) {
		keyguardContext = context;
		if (keyguardLock == null) {
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// Without a keyguard service nothing is disabled and keyguardLock stays null.
			if (keyguardManager == null)
				return;
			keyguardLock = keyguardManager.newKeyguardLock("GUIUtils");
		}
		keyguardLock.disableKeyguard();
	}

	@SuppressWarnings("deprecation")
	public static synchronized void enableKeyguard(Context context) {
		keyguardContext = context;
		// Before any disable there is no lock and nothing to reenable.
		if (keyguardLock != null)
			keyguardLock.reenableKeyguard();
	}

	/**
	 * Stops a running vibration (of a ringing call).
	 */
	public static void stopVibrator() {
		// Does nothing until disableKeyguard or enableKeyguard has stored a context.
		if (keyguardContext == null)
			return;
		Vibrator vibrator = (Vibrator) keyguardContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.cancel();
	}

	/**
	 * Shortens a text to at most maxLength characters followed by "..." when it is
	 * longer; shorter text and null are returned as they are.
	 */
	public static String fixStringFormat(String text, int maxLength) {
		// The result has up to maxLength + 3 characters: ("abcdef", 3) gives "abc...". A longer
		// text needs maxLength of at least 0 for substring.
		if (text == null || text.length() <= maxLength)
			return text;
		return text.substring(0, maxLength) + "...";
	}
}
