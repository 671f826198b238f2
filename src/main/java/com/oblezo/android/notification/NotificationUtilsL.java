/*
 * Builds and posts Android notifications with the support-library NotificationCompat builder and
 * returns each built Notification. The Class-based default overload wraps the target activity in
 * an Intent and hands off to the Intent-based overload, which does the building and posting. The
 * custom variant renders text and an icon into a RemoteViews layout instead. Both posting paths
 * swap the small icon for a "_l" drawable variant when one exists, and both post through one
 * lazily fetched, static NotificationManager under the caller's ID.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

public class NotificationUtilsL implements NotificationUtilsInterface {
    private static String TAG = "NotificationUtilsL";
	/**
	 * Static, so every instance of this class shares the manager; it stays null until the first
	 * getNotificationManager call.
	 */
	private static NotificationManager notificationManager = null;

	@Override
	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) AndroidAdapter.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		}
		return notificationManager;
	}
	@Override
	public Notification addDefaultNotification(Class<?> cls, String main_text, String subtext1, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID, int backgroundColor) {
		Intent notifyIntent;
		Context context = AndroidAdapter.getContext();
		new Intent(context, cls);
		// This Intent is never null, so the delegated call always attaches a tap action; bigImage
		// is passed as null, so no large icon is set.
		notifyIntent = new Intent(context, cls);
		return addDefaultNotification(notifyIntent, main_text, subtext1, image, setOnlyAlertOnce, setOngoing, ID, backgroundColor, null);
    }

	@Override
	public Notification addDefaultNotification(Intent notifyIntent, String main_text, String subtext1,
			int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID, int backgroundColor,Bitmap bigImage) {
		NotificationCompat.Builder notificationCompat;
		Notification notifcation;
		// Posts with auto-cancel, public lock-screen visibility and high priority; a null Boolean
		// for ongoing or alert-once is read as false.
		notificationCompat = new NotificationCompat.Builder(AndroidAdapter.getContext());
		notificationCompat.setContentTitle(main_text);
		notificationCompat.setContentText(subtext1);
		notificationCompat.setAutoCancel(true);
		notificationCompat.setVisibility(Notification.VISIBILITY_PUBLIC);
		notificationCompat.setOngoing((setOngoing == null) ? false : setOngoing);
		notificationCompat.setOnlyAlertOnce((setOnlyAlertOnce != null) ? setOnlyAlertOnce : false);
		notificationCompat.setPriority(Notification.PRIORITY_HIGH);
		// A backgroundColor of -1 skips setColor and keeps the default; any other int, including
		// 0, is applied as the notification colour.
		if(backgroundColor!=-1){
			notificationCompat.setColor(backgroundColor);
		}
		if(bigImage!=null){
			notificationCompat.setLargeIcon(bigImage);
		}

		//add intent
		if (notifyIntent != null) {
			// setFlags replaces any flags the caller put on the Intent, then REORDER_TO_FRONT is
			// added, so a tap brings an existing instance of the activity forward.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// The notification ID is also the request code, so each ID gets its own PendingIntent,
			// and FLAG_CANCEL_CURRENT cancels an earlier one for the same ID before making the new
			// one.
			PendingIntent contentIntent = PendingIntent.getActivity(AndroidAdapter.getContext(), ID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationCompat.setContentIntent(contentIntent);
		}


		if (image == 0) {
			notificationCompat.setSmallIcon(R.drawable.ic_launcher);
		} else {
			notificationCompat.setSmallIcon(checkForLImage(image));
		}
		notifcation = notificationCompat.build();

		// Posting under an ID already on screen replaces that notification.
		getNotificationManager().notify(ID, notifcation);

		return notifcation;
	}
	
	// Prefers a drawable named "<name>_l" if one exists, otherwise keeps the given image
	private int checkForLImage(int image) {
		int selectedImageid = 0;
		// Turns the resource ID back into its drawable key, appends "_l" and looks that name up;
		// e.g. a drawable keyed "chat" is checked as "chat_l".
		String srcImageName = ResourceManager.getInstance().getRDrawableKey(image);
		String srcImageNameL = srcImageName+"_l";
		selectedImageid = ResourceManager.getInstance().getRDrawableValue(srcImageNameL);
		// Only a positive ID counts as found; otherwise the given image is kept.
		if( selectedImageid > 0){
			Log.d(TAG,"found l file name: "+srcImageNameL);
		}else{
			Log.d(TAG,"l file name was not found: "+srcImageNameL);
			selectedImageid =image ; 
		}
        return selectedImageid;
        
    }

	@Override
	public Notification addCustomNotification(Class<?> cls, String main_text, String subtext1, String subtext2, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID) {
		NotificationCompat.Builder notificationCompat;
		Context context = AndroidAdapter.getContext();
		RemoteViews contentView;
		Intent notifyIntent;
		Notification notifcation;
		// Each null text below hides its view with GONE instead of leaving an empty row.
		contentView = new RemoteViews(PicoUtils.getMenifestPackageName(), R.layout.custom_notification);
		notificationCompat = new NotificationCompat.Builder(context);

		if (main_text == null) {
			contentView.setViewVisibility(R.id.notification_main_text, View.GONE);
		} else {
			contentView.setTextViewText(R.id.notification_main_text, main_text);
		}
		if (subtext1 == null) {
			contentView.setViewVisibility(R.id.notification_subtext1, View.GONE);
		} else {
			contentView.setTextViewText(R.id.notification_subtext1, subtext1);
		}
		if (subtext2 == null) {
			contentView.setViewVisibility(R.id.notification_subtext2, View.GONE);
		} else {
			contentView.setTextViewText(R.id.notification_subtext2, subtext2);
		}
		// With no image the layout icon is hidden and the launcher icon is used; otherwise the
		// same "_l"-checked ID feeds both the layout image and the small icon.
		if (image == 0) {
			contentView.setViewVisibility(R.id.notification_iv, View.GONE);
			notificationCompat.setSmallIcon(R.drawable.ic_launcher);
		} else {
			int imageCheck = checkForLImage(image);
			contentView.setImageViewResource(R.id.notification_iv, imageCheck);
			notificationCompat.setSmallIcon(imageCheck);
		}

		if (cls != null) {
			notifyIntent = new Intent(AndroidAdapter.getContext(), cls);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(AndroidAdapter.getContext(), ID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationCompat.setContentIntent(contentIntent);
		}

		notificationCompat.setAutoCancel(true);
		notificationCompat.setOngoing((setOngoing == null) ? false : setOngoing);
		notificationCompat.setOnlyAlertOnce((setOnlyAlertOnce != null) ? setOnlyAlertOnce : false);
		// No colour, priority or visibility is set on this path, so they keep builder defaults.
		notificationCompat.setContent(contentView);
		notifcation = notificationCompat.build();		

		getNotificationManager().notify(ID, notifcation);

		return notifcation;
	}

}
