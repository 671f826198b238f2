/*
 * Static helpers for content sharing. They create files under external storage at
 * <storage>/<desktop_name>/<type folder>, map files to MediaStore URIs and back, shrink and rotate
 * images, record microphone audio, and write size, duration or location strings into the
 * attached-message table. Most flows first call getPathSent to create an empty target file, then
 * write bytes into it, then call getUriByFile to register it with MediaStore; getRealPathFromURI
 * does the reverse mapping. The recorder and its output path are static fields, so
 * onAudioRecord(true) must come before onAudioRecord(false), and only one recording can run at a
 * time. IMAGE_STANDARD_SIZE stays 0 and IMAGE_VIEW_SIZE stays 400 until setSizes runs.
 */
package com.oblezo.android.pico.contentsharing;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.webkit.MimeTypeMap;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CSUtils {

	private static final String TAG = "CSUtils";

	/**
	 * Upper bound in pixels for each side of a resized image; resizeImageUri divides both sides by
	 * IMAGE_RATIO until neither side exceeds it.
	 */
	private static int IMAGE_MAX_SIZE = 1024;
	/**
	 * Zero until setSizes runs; getWHIMage reports this value as the width of every image.
	 */
	public static int IMAGE_STANDARD_SIZE;
	public static int IMAGE_VIEW_SIZE = 400;
	/**
	 * Shrink factor applied per step when resizing; a 3000-pixel side goes 2400, 1920, 1536,
	 * 1228.8, 983.04.
	 */
	public static final float IMAGE_RATIO = 1.25f;
	/**
	 * Prefix of every generated file name, followed by the current time in milliseconds or by a
	 * fixed crop name.
	 */
	private static final String PRE_FILE_NAME = "AC-";
	/**
	 * The one active recorder shared by startAudioRecording and stopAudioRecording; null while no
	 * recording is running.
	 */
	private static MediaRecorder mRecorder = null;

	/**
	 * Target file of the recording in progress; it is set on start and read on stop.
	 */
	private static String recordingFilePath = null;

	/**
	 * Derives both image sizes from the default display width; a 1080-pixel-wide screen gives
	 * IMAGE_VIEW_SIZE 720 and IMAGE_STANDARD_SIZE 750.
	 */
	public static void setSizes(Activity context) {
		Log.d("aaa","setSizes ");
		Display display = context.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		IMAGE_VIEW_SIZE = (int)(width/1.5);  	
		IMAGE_STANDARD_SIZE = (int)(width/1.44);
	}

	/**
	 * Resolves the URI to a file path and copies its bytes in 1 KB chunks into a new file from
	 * getPathSent. Returns the copy's MediaStore URI, or null on any I/O failure. The read loop
	 * ends when read returns 0 or -1.
	 */
	public static Uri copyUri(Context context, Uri contentUri, ContentType type){
		File src = new File(getRealPathFromURI(context, contentUri, type));
		File dst = new File(getPathSent(context, type));
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return getUriByFile(context, dst, type);
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
		return null;
	}

	/**
	 * Writes the bitmap as a full-quality JPEG into a new image file. It then shrinks that same
	 * file in place (newFile false) through resizeImageUri, where rotation follows the file's EXIF
	 * orientation because leftToRight is false.
	 */
	public static Uri saveDrawing(Activity context, Bitmap bitmap){
		String dstPath = getPathSent(context, ContentType.IMAGE);
		File file = new File(dstPath);
		try{
			FileOutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			return resizeImageUri(context, getUriByFile(context, file, ContentType.IMAGE), false);
		}catch (FileNotFoundException e) {}
		catch(IOException e){}
		return null;
	}

	/**
	 * Saves into a newly generated image path.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap){
		return saveBitmap(context, bitmap, getPathSent(context, ContentType.IMAGE));
	}

	/**
	 * Overwrites the file that contentUri resolves to.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap, Uri contentUri){
		return saveBitmap(context, bitmap, getRealPathFromURI(context, contentUri, ContentType.IMAGE));
	}

	/**
	 * Writes a full-quality JPEG to dstPath and returns its URI from getUriByFile, or null when
	 * the file can't be opened or written.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap, String dstPath){
		File file = new File(dstPath);
		try{
			FileOutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			return getUriByFile(context, file, ContentType.IMAGE);
		}catch (FileNotFoundException e) {}
		catch(IOException e){}
		return null;
	}

	/**
	 * Deletes the file, then removes the MediaStore image row whose DATA column equals the path,
	 * so the gallery no longer lists it; an error in the delete query is only printed.
	 */
	public static void removePhotoFromGallery(Context context, String dstPath) {
		File file = new File(dstPath);
		file.delete();
		try {
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { new File( dstPath ).getPath() } );
		} catch (Exception e) { e.printStackTrace(); }
	}

	public static Uri resizeImageUri(Context context, Uri contentUri, boolean newFile) {
		// Defaults: no forced rotation, 90 degrees, rotation enabled.
		return resizeImageUri(context, contentUri, newFile, false);
	}

	public static Uri resizeImageUri(Context context, Uri contentUri, boolean newFile, boolean leftToRight) {
		return resizeImageUri(context, contentUri, newFile, leftToRight, 90);
	}

	/**
	 * degrges takes effect only when leftToRight is true, because fixImageRotation otherwise reads
	 * the EXIF orientation.
	 */
	public static Uri resizeImageUri(Context context, Uri contentUri, boolean newFile, boolean leftToRight, int degrges) {
		return resizeImageUri(context, contentUri, newFile, leftToRight, degrges, true);
	}

	//this function don't rotate the image, simply resize it
	public static Uri resizeImageUriNoRotation(Context context, Uri contentUri, boolean newFile){
		return resizeImageUri(context, contentUri, newFile, false, 0, false);
	}

	/**
	 * Reads the source dimensions without decoding pixels, shrinks both sides until each is at
	 * most IMAGE_MAX_SIZE, loads the scaled bitmap through Picasso, may rotate it, and writes it
	 * as a quality-80 JPEG. The target is a new file when newFile is true, otherwise the source
	 * file itself. Returns the target's URI, or null when the source is empty, every load fails or
	 * writing throws.
	 */
	public static Uri resizeImageUri(Context context, Uri contentUri, boolean newFile, boolean leftToRight, int degrges, boolean mustRotateImage) {
		String dstPath = null;
		if (newFile)
			dstPath = getPathSent(context, ContentType.IMAGE);
		else
			dstPath = getRealPathFromURI(context, contentUri, ContentType.IMAGE);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// The source path is resolved on its own because, with newFile false, it equals dstPath
		// and that file is overwritten at the end.
		String path = getRealPathFromURI(context, contentUri, ContentType.IMAGE);
		File file = new File(path);
		com.oblezo.mvutil.Log.d(TAG, "file.length() " + file.length());
		// A zero-length source counts as a failed capture: dstPath is deleted along with its
		// gallery row.
		if (file.length() == 0) {
			com.oblezo.mvutil.Log.d(TAG, "empty file!");
			removePhotoFromGallery(context, dstPath);
			return null;
		}
		else {
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
			// allocated.
			BitmapFactory.decodeFile(path, options);

			float dstHeight = options.outHeight;
			float dstWidth = options.outWidth;
			float ratio = (float)options.outHeight / options.outWidth;
			com.oblezo.mvutil.Log.d("aaa","ratio "+ratio);
			com.oblezo.mvutil.Log.d("aaa","outHeight "+options.outHeight);
			com.oblezo.mvutil.Log.d("aaa","outWidth "+options.outWidth);
			// Example: 4000x3000 takes seven steps, through 3200x2400 and 2048x1536, down to about
			// 838.9x629.1, the first size where both sides are at most 1024.
			while (dstHeight > IMAGE_MAX_SIZE || dstWidth > IMAGE_MAX_SIZE) {
				dstHeight = dstHeight / CSUtils.IMAGE_RATIO;
				dstWidth = dstWidth / CSUtils.IMAGE_RATIO;
			}
			com.oblezo.mvutil.Log.d("aaa", "dstHeight " + dstHeight);
			com.oblezo.mvutil.Log.d("aaa", "dstWidth " + dstWidth);
			// A side that came out as zero is replaced by IMAGE_MAX_SIZE, so the request to
			// Picasso never asks for a zero size on that side.
			if (dstHeight == 0)
				dstHeight = IMAGE_MAX_SIZE;
			if (dstWidth == 0)
				dstWidth = IMAGE_MAX_SIZE;

			com.oblezo.mvutil.Log.d("aaa", "dstHeight final " + dstHeight);
			com.oblezo.mvutil.Log.d("aaa", "dstWidth final " + dstWidth);

			float resizeratio = dstWidth/dstHeight;
			com.oblezo.mvutil.Log.d("aaa","ratio final "+resizeratio);
			Bitmap resizedBitmap = null;
			int counterMax = 10;
			int counter = counterMax;
			// Picasso is tried up to counterMax times. Each null result or throwable shrinks the
			// target by another 1.25 and retries. If all ten tries fail, null is returned.
			while (resizedBitmap == null && counter > 0) {
				try {
					resizedBitmap = Picasso
							.with(context).load(contentUri)
							.resize((int) dstWidth, (int) dstHeight)
							.get();
					if (resizedBitmap == null) {
						dstWidth = (int) (dstWidth / CSUtils.IMAGE_RATIO);
						dstHeight = (int) (dstHeight / CSUtils.IMAGE_RATIO);
						--counter;
					}
				}
				catch (Throwable e) {
					dstWidth = (int) (dstWidth / CSUtils.IMAGE_RATIO);
					dstHeight = (int) (dstHeight / CSUtils.IMAGE_RATIO);
					--counter;
				}
			}

			if (resizedBitmap == null)
				return null;

			int BW = resizedBitmap.getWidth();
			int BH = resizedBitmap.getHeight();

			com.oblezo.mvutil.Log.d("aaa", "BW: " + BW);
			com.oblezo.mvutil.Log.d("aaa", "BH: " + BH);

			// A non-square result whose width equals the requested height and whose height equals
			// the requested width is taken as already rotated. For example, asking for 838x629 and
			// getting 629x838 skips the rotation.
			if (BW != BH)
				if (BW == (int) dstHeight && BH == (int) dstWidth) {
					com.oblezo.mvutil.Log.d("aaa", "image already rotated");
					mustRotateImage = false;
				}

			// The source path is passed so that EXIF is read from the original file; the decoded
			// bitmap carries no orientation tag.
			if (mustRotateImage)
				resizedBitmap = fixImageRotation(resizedBitmap, path, leftToRight, degrges);

			try {
				File fileDst = null;
				// A failure to create the file is only logged; the stream below still tries to
				// open dstPath, and a failure there lands in the outer catch.
				try {
					fileDst = new File(dstPath);
					fileDst.createNewFile();
				} catch (Throwable e) {
					com.oblezo.mvutil.Log.e(TAG, "resizeImageUri: cant create file", e);
				}
				FileOutputStream out = new FileOutputStream(dstPath);
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				// The bitmap is recycled after compressing, so the returned URI is the only usable
				// result.
				resizedBitmap.recycle();
				return getUriByFile(context, fileDst, ContentType.IMAGE);
			}
			catch (Exception error) {
				com.oblezo.mvutil.Log.e(TAG, "resizeImageUri", error);
			}
			return null;
		}
	}

	private static Bitmap fixImageRotation(Bitmap resizedBitmap, String path, boolean leftToRight) {
		// A forced rotation here defaults to 90 degrees.
		return fixImageRotation(resizedBitmap, path, leftToRight, 90);
	}

	/**
	 * When forceRotate is true, the bitmap is turned by degrges regardless of EXIF. Otherwise the
	 * file's EXIF orientation picks 90, -90 or 180 degrees. Any other value leaves the bitmap
	 * unchanged, including -1 for a missing tag and the mirrored orientations, and so does an
	 * IOException while reading EXIF.
	 */
	private static Bitmap fixImageRotation(Bitmap resizedBitmap, String path, boolean forceRotate, int degrges) {
		Matrix mtx = new Matrix();
		try {
			//higher priority to the orientation forced
			if (forceRotate){
				com.oblezo.mvutil.Log.d("aaa", "forceRotate ");
				mtx.preRotate(degrges);
				// createBitmap with the matrix returns a new bitmap; for turns of 90 and 270
				// degrees its width and height are swapped.
				resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), mtx, false);
			}
			else{
				int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				com.oblezo.mvutil.Log.d("aaa", "orientation " + orientation);

				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					mtx.preRotate(90);
					resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), mtx, false);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					mtx.preRotate(-90);
					resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), mtx, false);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					mtx.preRotate(180);
					resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), mtx, false);
				}
			}
		} catch (IOException e) {
		}
		return resizedBitmap;
	}

	public static Uri getUriByFile(Context context, String path, ContentType type) {
		return getUriByFile(context, new File(path), type);
	}

	/**
	 * Maps a file to a content URI in the MediaStore table for its type. LOCATION shares the image
	 * table, and each recording type shares the table of its plain media type. Without storage
	 * permission it returns Uri.parse("") and runs no query.
	 */
	public static Uri getUriByFile(Context context, File file, ContentType type) {
		if(!PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE)){
			return Uri.parse("");
		}
		// A null type is treated as an image, the same as in getRealPathFromURI.
		if (type == null)
			type = ContentType.IMAGE;
		Uri uri=null;
		switch (type) {
		case LOCATION:
		case IMAGE	: 			uri = getImageUriByFile(context, file);
		break;
		case AUDIO_RECORDING:
		case AUDIO:				uri = getAudioUriByFile(context, file); 
		break;
		case VIDEO_RECORDING:
		case VIDEO:				uri = getVideoUriByFile(context, file); 
		break;
		}
		// Types without a media table, and files that are neither indexed nor on disk, get a plain
		// file URI.
		if (uri == null) {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	/**
	 * Looks up the absolute path in the external images table. A matching row gives
	 * EXTERNAL_CONTENT_URI/<_ID>. Otherwise, if the file exists on disk, it is inserted with only
	 * its DATA path and the new row's URI is returned. A missing file with no row gives null.
	 */
	private static Uri getImageUriByFile(Context context, File file) {
		Uri uri = null;
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null)
			cursor.close();
		return uri;
	}

	/**
	 * Same lookup-or-insert as getImageUriByFile, run against the external audio table.
	 */
	private static Uri getAudioUriByFile(Context context, File file) {
		Uri uri = null;
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=? ", new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, filePath);
			uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null)
			cursor.close();
		return uri;
	}

	/**
	 * Same lookup-or-insert as getImageUriByFile, run against the external video table.
	 */
	private static Uri getVideoUriByFile(Context context, File file) {
		Uri uri = null;
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=? ", new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, filePath);
			uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null)
			cursor.close();
		return uri;
	}

	/**
	 * Square thumbnail with both sides equal to maxSize.
	 */
	public static byte[] getImageThumbnail(Uri uri, int maxSize){
		return getImageThumbnail(uri, maxSize, maxSize);
	}

	/**
	 * Decodes the whole image at full size, scales it to exactly w by h without keeping the aspect
	 * ratio, and returns full-quality JPEG bytes. Any exception, including one from a failed
	 * decode, yields null.
	 */
	public static byte[] getImageThumbnail(Uri uri, int w, int h){ 
		byte[] imageData = null;

		try {
			FileInputStream fis = new FileInputStream(getRealPathFromURI(AndroidAdapter.getContext(), uri, ContentType.IMAGE));
			Bitmap imageBitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			imageBitmap = Bitmap.createScaledBitmap(imageBitmap, w, h, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();   
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			imageData = baos.toByteArray();
		} 
		catch (Exception e) {}

		return imageData;
	}

	/**
	 * Returns the path of a newly created, empty file for the type.
	 */
	public static String getPathSent(Context context, ContentType type) {
		return getPath(context,type, true);
	}

	/**
	 * Builds <external storage>/<desktop_name>/<type folder>/AC-<millis><suffix>, creates the
	 * empty file so MediaStore can find it, and returns the path. Because noMedia is false, no
	 * .nomedia marker is written and the folder stays visible to media scanning.
	 */
	public static String getPath(Context context, ContentType type, boolean sent){
		boolean noMedia = false;

		String basePath = createPath(context, type.getFolder(), noMedia);

		String dstPath = basePath +"/" +getFileName(type)+type.getSurfix();

		if (noMedia){
			File noMediaFile = new File(basePath +"/.nomedia");
			try {
				if (!noMediaFile.exists())
					noMediaFile.createNewFile();
			} catch (IOException e) {}
		}

		//creating the file to check if the dstPath is valid
		try {
			File file = new File(dstPath);
			file.createNewFile();
			//validating that the path is ok (some devices have different path)
			Uri uri = getUriByFile(context, dstPath, type);
			if (uri == null) {
				com.oblezo.mvutil.Log.d(TAG, "path not valid: "+ dstPath);
				//path not valid, replace path aliasing
				dstPath = dstPath.replace("/storage/emulated/0/", "/sdcard/");
				com.oblezo.mvutil.Log.d(TAG, "set path: "+ dstPath);
				file = new File(dstPath);
				file.createNewFile();
			}
		} catch (Throwable e) {}

		return dstPath;
	}

	/**
	 * CROP1 and CROP2 map to fixed names, so a new crop overwrites the previous one. Every other
	 * type gets the current time in milliseconds, so two calls within the same millisecond produce
	 * the same name.
	 */
	private static String getFileName(ContentType type) {

		String name;
		if (type == ContentType.CROP1)
			name =  PRE_FILE_NAME +"cropped_image1";
		else if (type == ContentType.CROP2)
			name =  PRE_FILE_NAME +"cropped_image2";
		else 
			name =  PRE_FILE_NAME + System.currentTimeMillis();
		return name;
	}

	/**
	 * Creates the folder tree when it is missing, appending /sent when sent is true; the result of
	 * mkdirs is not checked.
	 */
	private static String createPath(Context context, String folder, boolean sent){

		String inOut  = "";
		if (sent)
			inOut = "/sent";

		String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();	

		String desktopName = context.getString(R.string.desktop_name);

		basePath += "/" + desktopName + "/" + folder + inOut;
		File file = new File(basePath);
		if (!file.exists())
			file.mkdirs();
		return basePath;
	}

	/**
	 * Returns the network provider's cached fix without requesting an update; the result is null
	 * when nothing is cached.
	 */
	public static Location getLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return location;
	}

	/**
	 * True only when the URI resolves to a path and a file exists there; a null URI or an
	 * unresolved path gives false.
	 */
	public static boolean isUriExists(Uri uri, ContentType type) {
		boolean exist = false;

		if (uri != null) {
			String path = getRealPathFromURI(AndroidAdapter.getContext(), uri, type);
			if (path != null) {
				File file = new File(path);
				if (file.exists())
					exist = true;
			}
		}
		return exist;
	}

	/**
	 * With start true, it creates a new recording file, starts recording into it and returns null.
	 * With start false, it stops the recorder, copies the recording into a second new file through
	 * copyUri, deletes the original and returns the copy's resolved path.
	 */
	public static String onAudioRecord(Context context, boolean start) {
		com.oblezo.mvutil.Log.d(TAG, "onRecord() start: " + start);
		//recording audio
		if (start){
			recordingFilePath = getPathSent(context, ContentType.AUDIO_RECORDING);
			startAudioRecording(recordingFilePath);
		}
		else{
			// If prepare failed earlier, the recorder is already null and stopping does nothing,
			// but the copy still runs on recordingFilePath.
			stopAudioRecording();
			Uri uri = CSUtils.getUriByFile(context, recordingFilePath, ContentType.AUDIO_RECORDING);
			uri = CSUtils.copyUri(context, uri, ContentType.AUDIO_RECORDING);
			(new File(recordingFilePath)).delete();
			return CSUtils.getRealPathFromURI(context, uri, ContentType.AUDIO_RECORDING);
		}
		return null;
	}

	/**
	 * Sets up mono AAC audio in an MPEG-4 container at 44100 Hz with an encoding bit rate of 256
	 * bits per second. The calls follow MediaRecorder's required order: source, format, output
	 * file, encoder, then prepare and start.
	 */
	private static void startAudioRecording(String path) {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(path);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); 
		mRecorder.setAudioEncodingBitRate(256);
		mRecorder.setAudioChannels(1);
		mRecorder.setAudioSamplingRate(44100);

		// A failed prepare is logged and the recorder is released without starting.
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			com.oblezo.mvutil.Log.e(TAG, "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			return;
		}

		mRecorder.start();
	}

	/**
	 * MediaRecorder.stop throws a RuntimeException when no valid audio was captured; nothing here
	 * catches it, so it reaches the caller of onAudioRecord.
	 */
	private static void stopAudioRecording() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Returns "<IMAGE_STANDARD_SIZE>@<height>". The width is capped at IMAGE_STANDARD_SIZE, the
	 * height is capped at that width, and the height is multiplied by IMAGE_STANDARD_SIZE over the
	 * capped width. With 750: 1000x800 gives "750@750", and 600x400 gives ratio 1.25 and
	 * "750@500".
	 */
	private static String getWHIMage(Context context, int imageWidth, int imageHeight){
		int max = imageWidth ;

		if (imageWidth > IMAGE_STANDARD_SIZE)
			max = IMAGE_STANDARD_SIZE;

		int min ;
		if (imageHeight > max)
			min = max;
		else
			min = imageHeight;

		float ratio = (float) IMAGE_STANDARD_SIZE / max; 
		int height = (int) (ratio * min);
		return IMAGE_STANDARD_SIZE+"@"+height;
	}

	public static void setExtraInfo(Context context, ContentType type, long recordID, Uri contentUri){
		if (contentUri != null) {
			if (type == ContentType.IMAGE){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(getRealPathFromURI(context, contentUri, ContentType.IMAGE), options);

				int width = options.outWidth;
				int height = options.outHeight;
				String info = getWHIMage(context, width, height);
				com.oblezo.mvutil.Log.d("aaa", "info: " + info);
				XMPPAttachedMessageTable.getInstance().setExtrainfo(recordID, info);
			}
			else if (type== ContentType.AUDIO || type == ContentType.AUDIO_RECORDING || type== ContentType.VIDEO) { 
				try {
					MediaPlayer mp = MediaPlayer.create(context, contentUri);
					String info = String.valueOf(mp.getDuration());
					if (type== ContentType.VIDEO){
						// For example, a row holding "750@500" becomes "750@500@12000" for a
						// 12-second clip.
						info = XMPPAttachedMessageTable.getInstance().getExtraInfo(recordID)+"@"+info;
						XMPPAttachedMessageTable.getInstance().setExtrainfo(recordID, info);
					}
					else
						XMPPAttachedMessageTable.getInstance().setExtrainfo(recordID, info);
					mp.release();
				} catch (Throwable th) {
					com.oblezo.mvutil.Log.d(TAG, "delete message: " + th.getMessage());
					XMPPMessagesTable.getInstance().deleteMessage(recordID);
				}
			}
		}
	}

	/**
	 * The vCard text is stored unchanged as the message's extra info.
	 */
	public static void setVcardInfo(long recordID, String vCard) {
		XMPPAttachedMessageTable.getInstance().setExtrainfo(recordID, vCard);
	}

	public static void setLocationInfo(long recordID, double locationLatitude, double locationLongnitude) {
		String info = "20"+"@"+"20"+"@"+locationLatitude+"@"+locationLongnitude;
		XMPPAttachedMessageTable.getInstance().setExtrainfo(recordID, info);
	}

	/**
	 * Reads the image bounds from the path the URI resolves to and builds a thumbnail at a quarter
	 * of each side; a 1280x720 frame gives 320x180.
	 */
	public static byte[] fixVideoThumbnail(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(getRealPathFromURI(context, uri, ContentType.IMAGE), options);
		int width = options.outWidth;
		int height = options.outHeight;
		int ratio = 4;
		return getImageThumbnail(uri, width/ratio, height/ratio);
	}

	public static String getRecordingTimerStr(int recorededTime) {
		return getRecordingTimerStr(recorededTime, null);
	}

	/**
	 * Formats whole seconds as minutes:seconds, padding each field with a zero while it is under
	 * 10. For example, 125 gives "02:05" and 754 gives "12:34". Minutes are never folded into
	 * hours, so 6000 gives "100:00". A non-null str is put in front, followed by a space.
	 */
	public static String getRecordingTimerStr(int recorededTime, String str) {
		int mins = recorededTime/60; 
		int secs = recorededTime%60;
		String time = null;
		if (mins < 10) {
			if (secs < 10)
				time = "0"+ mins +":0"+ secs; //00:00
			else
				time = "0"+ mins +":"+ secs; //00:00
		}
		else {
			if (secs < 10)
				time =  mins +":0"+ secs; //00:00
			else
				time =  mins +":"+ secs; //00:00
		}

		if (str != null)
			time = str + " " +time;

		return time;
	}

	public static void shareFile(Context context, Uri uri, ContentType type){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType(type.getShareType()+"/*");
		context.startActivity(shareIntent);
	}

	/**
	 * Resolves a content URI to a file path by reading the DATA column from the media table for
	 * the type. When that column is null, it tries the document-id lookup, then the URI's own
	 * path. getUriByFile then checks the path, which may insert a MediaStore row as a side effect.
	 * The cursor is closed in finally on every path.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri, ContentType type) {
		Cursor cursor = null;
		String path = null;

		try {

			if (type == null)
				type = ContentType.IMAGE;

			String[] proj;
			int column_index = 0;

			switch (type){
			case LOCATION:
			case IMAGE	: 		
				proj = new String[] { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				break;
			case AUDIO_RECORDING:
			case AUDIO: 		
				proj = new String[] { MediaStore.Audio.Media.DATA };
				cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				break;
			case VIDEO_RECORDING:
			case VIDEO: 			
				proj = new String[] { MediaStore.Video.Media.DATA };
				cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				break;
			}

			// An empty cursor makes getString throw, which also ends in the catch fallback.
			cursor.moveToFirst();

			path = cursor.getString(column_index);

			if (path == null)
				path = getRealPathByUriKitKat(context, contentUri);
			if (path == null)
				path = contentUri.getPath();

			Uri uri = getUriByFile(context, path, type);
			// A null URI triggers the rewrite from the emulated-storage prefix to the /sdcard
			// alias.
			if (uri == null) {
				//validating that the path is ok (some devices have different path). if not, apply replacement of the path
				path = path.replace("/storage/emulated/0/", "/sdcard/");
			}
		}
		catch (Throwable e) {
			// Fallback for any failure above: the URI's path component, or null if even that
			// throws.
			try {
				path = (new File(contentUri.getPath())).getPath();
			} catch (Throwable t) { path = null;}
		} finally {
			if (cursor != null) 
				cursor.close();
		}

		return path;
	}

	/**
	 * Takes the text after the last ':' in the URI's first column as an image _ID, so "image:42"
	 * gives "42". It then reads the DATA path of that row from the external images table. Only
	 * images are searched, and any failure propagates to getRealPathFromURI's catch.
	 */
	private static String getRealPathByUriKitKat(Context context, Uri contentUri) {
		ContentResolver resolver= context.getContentResolver();
		Cursor cursor = resolver .query(contentUri, null, null, null, null);
		cursor.moveToFirst();
		String document_id = cursor.getString(0);
		document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
		cursor.close();

		cursor =context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[] { document_id }, null);
		cursor.moveToFirst();
		String    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();

		return path;
	}

	/**
	 * Returns only the upper-cased top-level part of the MIME type for the text after the last
	 * dot, so "song.mp3" gives "audio/mpeg" and then "AUDIO". A name without a dot gives "OTHER".
	 * When the fallback table is used, "aac" gives "AUDIO_RECORDING" and an unknown extension
	 * gives "*".
	 */
	public static String getMimeType(String url) {
		String mType = null;
		if (url.lastIndexOf(".") != -1) {
			String ext = url.substring(url.lastIndexOf(".") + 1);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mType = mime.getMimeTypeFromExtension(ext);
			if (mType == null) {
				mType = getMimeTypeFallback(ext);
			}
		}
		if (mType != null) {
			String[] arr = mType.split("/");
			mType = arr[0].toUpperCase();
		}
		else
			mType = "OTHER";
		com.oblezo.mvutil.Log.d(TAG, "mimetype: " + mType);
		return mType;
	}

	private static String getMimeTypeFallback(String ext) {
		String type = null;
		if(ext.equalsIgnoreCase("mp3"))
			type = "audio/mpeg";
		else if(ext.equalsIgnoreCase("aac"))
			type = "AUDIO_RECORDING/aac";
		else if(ext.equalsIgnoreCase("mp4a"))
			type = "AUDIO_RECORDING/mp4a";
		else if(ext.equalsIgnoreCase("wav"))
			type = "audio/wav";
		else if(ext.equalsIgnoreCase("ogg"))
			type = "audio/ogg";
		else if(ext.equalsIgnoreCase("mid"))
			type = "audio/midi";
		else if(ext.equalsIgnoreCase("midi"))
			type = "audio/midi";
		else if(ext.equalsIgnoreCase("wma"))
			type = "audio/x-ms-wma";
		else if(ext.equalsIgnoreCase("mp4"))
			type = "video/mp4";
		else if (ext.equalsIgnoreCase("mov"))
			type = "video/mp4";
		else if(ext.equalsIgnoreCase("avi"))
			type = "video/x-msvideo";
		else if(ext.equalsIgnoreCase("wmv"))
			type = "video/x-ms-wmv";
		else if(ext.equalsIgnoreCase("png"))
			type = "image/png";
		else if(ext.equalsIgnoreCase("jpg"))
			type = "image/jpeg";
		else if(ext.equalsIgnoreCase("jpe"))
			type = "image/jpeg";
		else if(ext.equalsIgnoreCase("jpeg"))
			type = "image/jpeg";
		else if(ext.equalsIgnoreCase("gif"))
			type = "image/gif";
		else if(ext.equalsIgnoreCase("xml"))
			type = "text/xml";
		else if(ext.equalsIgnoreCase("txt"))
			type = "text/plain";
		else if(ext.equalsIgnoreCase("cfg"))
			type = "text/plain";
		else if(ext.equalsIgnoreCase("csv"))
			type = "text/plain";
		else if(ext.equalsIgnoreCase("conf"))
			type = "text/plain";
		else if(ext.equalsIgnoreCase("rc"))
			type = "text/plain";
		else if(ext.equalsIgnoreCase("htm"))
			type = "text/html";
		else if(ext.equalsIgnoreCase("html"))
			type = "text/html";
		else if(ext.equalsIgnoreCase("pdf"))
			type = "application/pdf";
		else if(ext.equalsIgnoreCase("apk"))
			type = "application/vnd.android.package-archive";
		else 
			type = "*/*";
		return type;
	}

	/**
	 * Creates a temporary outgoing location message for the contact and stores its coordinates as
	 * extra info. It then starts the upload of the file behind uri with "lat@lon" attached and
	 * notifies the message list for that JID. The contact lookup must return a contact, since its
	 * JID and group flag are read directly.
	 */
	public static void sendLocation(Context context, Uri uri, double locationLatitude, double locationLongnitude, String jid) {
		String message = "";
		XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
		long messageID = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), message,contact.isGroup, uri, ContentType.LOCATION);
		CSUtils.setLocationInfo(messageID, locationLatitude, locationLongnitude);
		String filePath = CSUtils.getRealPathFromURI(context, uri, ContentType.IMAGE);
		CSHandler.getInstanec().uploadContent(filePath, contact.getJID(), contact.isGroup, message, messageID, ContentType.LOCATION, (locationLatitude+"@"+locationLongnitude));
		XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(),true);

	}

	/**
	 * Builds the server list for content sharing. It adds the primary and then the secondary
	 * address from the CMS attributes when their IP strings are non-null. If neither is present,
	 * it uses the single URL and port from resources. It then initializes CSManager with the
	 * endpoint, the servers and the account's user name and password.
	 */
	public static void initCS(Context context) {
		CmsAttributeWrapper caw = CmsAttributeWrapper.getInstance();
		List<IPHolder> ips = new ArrayList<>();

		//get the primary and secondary IPs from CMS
		if (caw.getString(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP) != null) {
			ips.add(new IPHolder(caw.getString(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP), caw.getInt(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT)));
		}
		if (caw.getString(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP) != null) {
			ips.add(new IPHolder(caw.getString(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP),caw.getInt(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_PORT)));
		}

		//no IPs from CMS, fall back to the server from the resources
		if (ips.isEmpty()) {
			// The port resource must parse as an integer, or Integer.parseInt throws here.
			ips.add( new IPHolder(context.getString(R.string.content_sharing_url), Integer.parseInt(context.getString(R.string.content_sharing_port))));
		} 
		//init CSManager with the data
		CSManager.getInstanec().init(context.getString(R.string.content_sharing_end_point), ips, CmmsApi.getUserName(), CmmsApi.getPassword());
	}

	/**
	 * Reads the whole stream behind the URI into memory in 1 KB chunks and returns the raw bytes
	 * without scaling; any failure returns null.
	 */
	public static byte[] UriToThumbnail(Context context, Uri uri){
		byte[] thumbnailBytes = null;
		InputStream inputStream;
		try {
			inputStream = context.getContentResolver().openInputStream(uri);

			ByteArrayOutputStream byteBuffer =  new ByteArrayOutputStream();

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			inputStream.close();
			thumbnailBytes = byteBuffer.toByteArray();
		} catch (Throwable e) {
		}
		return thumbnailBytes;
	}

	/**
	 * Content sharing counts as enabled only when the CMS flag is true and storage permission is
	 * granted.
	 */
	public static boolean CSEnable(){
		boolean hasStorage = PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE);
		
		return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CONTENT_SHARING_ENABLE) && hasStorage;
	}

}
