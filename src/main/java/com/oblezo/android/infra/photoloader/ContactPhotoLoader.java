package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads photos for list rows on a background thread through a PhotoLoader and sets them on the
 * ImageViews on the main thread. Photos are cached by type and id (or phone number); a row
 * without a photo shows the default picture.
 */
public class ContactPhotoLoader implements Handler.Callback {
	private static final String TAG = "ContactPhotoLoader";

	/**
	 * Both handlers call back into this class: REQUEST_LOADING is handled on the loader thread,
	 * PHOTOS_LOADED on the main thread.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	/**
	 * The type prefix of cache keys, e.g. "NATIVE:42".
	 */
	private static final String DEFAULT_TYPE = "NATIVE";

	/**
	 * The source of the photos. The cursor's column 0 is the photo id and column 1 the image blob;
	 * for phone numbers, ids maps each photo id found to the numbers it belongs to.
	 */
	public interface PhotoLoader {
		Cursor loadPhoto(Context context, ArrayList<String> photoIds, String type, HashMap<String, List<String>> ids);
	}

	/**
	 * Lets updateContactPicture reach every loader; only stop() removes one.
	 */
	private static final List<ContactPhotoLoader> instances = new ArrayList<ContactPhotoLoader>();
	/**
	 * Cached for ids that have no usable image so they are not queried again. setImage compares it
	 * by identity and shows the default instead.
	 */
	private static final Bitmap NO_PHOTO = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

	private final Context context;
	private final int defaultResourceId;
	private final PhotoLoader photoLoader;
	private final Map<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Holds only the latest request per view, so a reused row view drops its old request.
	 */
	private final Map<ImageView, Request> pending = new ConcurrentHashMap<ImageView, Request>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper(), this);
	private HandlerThread loaderThread;
	private Handler loaderHandler;
	private boolean useRoundImages;
	private boolean paused;

	private static class Request {
		final String type;
		final String id;
		final int defaultResourceId;

		Request(String type, String id, int defaultResourceId) {
			this.type = type;
			this.id = id;
			this.defaultResourceId = defaultResourceId;
		}

		String key() {
			return type + ":" + id;
		}
	}

	public ContactPhotoLoader(Context context, int defaultResourceId, PhotoLoader photoLoader) {
		this.context = context;
		this.defaultResourceId = defaultResourceId;
		this.photoLoader = photoLoader;
		synchronized (instances) {
			instances.add(this);
		}
	}

	public void setUseRoundImages(boolean useRoundImages) {
		this.useRoundImages = useRoundImages;
	}

	public void loadPhoto(ImageView view, long photoId) {
		loadPhoto(view, photoId, DEFAULT_TYPE, defaultResourceId);
	}

	public void loadPhoto(ImageView view, long photoId, String type) {
		loadPhoto(view, photoId, type, defaultResourceId);
	}

	/**
	 * An id of zero or less has no photo and shows the default picture at once; a default of -1
	 * takes the loader's own.
	 */
	public void loadPhoto(ImageView view, long photoId, String type, int defaultResourceId) {
		if (defaultResourceId == -1) {
			defaultResourceId = this.defaultResourceId;
		}
		if (photoId <= 0) {
			// Dropping the pending request keeps a late load from replacing the default picture.
			pending.remove(view);
			view.setImageResource(defaultResourceId);
			return;
		}
		load(view, new Request(type, String.valueOf(photoId), defaultResourceId));
	}

	public void loadPhotoByPhoneNumber(ImageView view, String phoneNumber) {
		if (phoneNumber == null) {
			pending.remove(view);
			view.setImageResource(defaultResourceId);
			return;
		}
		load(view, new Request(DEFAULT_TYPE, phoneNumber, defaultResourceId));
	}

	private void load(ImageView view, Request request) {
		Bitmap bitmap = cache.get(request.key());
		if (bitmap != null) {
			pending.remove(view);
			setImage(view, bitmap, request.defaultResourceId);
			return;
		}
		// The default is shown until the photo arrives.
		view.setImageResource(request.defaultResourceId);
		pending.put(view, request);
		// While paused the request is only queued; resume() starts loading.
		if (!paused) {
			requestLoading();
		}
	}

	private void setImage(ImageView view, Bitmap bitmap, int defaultResourceId) {
		if (bitmap == NO_PHOTO) {
			view.setImageResource(defaultResourceId);
		} else {
			view.setImageBitmap(bitmap);
		}
	}

	private synchronized void requestLoading() {
		if (loaderThread == null) {
			loaderThread = new HandlerThread(TAG);
			loaderThread.start();
			loaderHandler = new Handler(loaderThread.getLooper(), this);
		}
		// Removing the queued message folds several requests into one pass.
		loaderHandler.removeMessages(MESSAGE_REQUEST_LOADING);
		loaderHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MESSAGE_REQUEST_LOADING) {
			loadPhotos();
			mainHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
		} else if (msg.what == MESSAGE_PHOTOS_LOADED) {
			// ConcurrentHashMap allows removing entries while iterating.
			for (Map.Entry<ImageView, Request> entry : pending.entrySet()) {
				Bitmap bitmap = cache.get(entry.getValue().key());
				if (bitmap != null) {
					pending.remove(entry.getKey());
					setImage(entry.getKey(), bitmap, entry.getValue().defaultResourceId);
				}
			}
		}
		return true;
	}

	/**
	 * Runs on the loader thread: one query per photo type for every id not cached yet.
	 */
	private void loadPhotos() {
		Map<String, ArrayList<String>> idsByType = new HashMap<String, ArrayList<String>>();
		for (Request request : pending.values()) {
			if (cache.containsKey(request.key())) {
				continue;
			}
			ArrayList<String> ids = idsByType.get(request.type);
			if (ids == null) {
				ids = new ArrayList<String>();
				idsByType.put(request.type, ids);
			}
			if (!ids.contains(request.id)) {
				ids.add(request.id);
			}
		}
		for (Map.Entry<String, ArrayList<String>> entry : idsByType.entrySet()) {
			String type = entry.getKey();
			ArrayList<String> ids = entry.getValue();
			HashMap<String, List<String>> numbers = new HashMap<String, List<String>>();
			Cursor cursor = null;
			try {
				// A copy is passed, so the loader cannot change the list of ids that get NO_PHOTO
				// below.
				cursor = photoLoader.loadPhoto(context, new ArrayList<String>(ids), type, numbers);
				while (cursor != null && cursor.moveToNext()) {
					String photoId = cursor.getString(0);
					Bitmap bitmap = decode(cursor.getBlob(1));
					// With a phone-number mapping, photo 42 mapped to n1 and n2 caches "type:n1"
					// and "type:n2"; otherwise the photo id itself is the key.
					List<String> keys = numbers.get(photoId);
					if (keys == null) {
						keys = new ArrayList<String>();
						keys.add(photoId);
					}
					for (String key : keys) {
						cache.put(type + ":" + key, bitmap);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "loading photos failed", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Every asked id ends up in the cache, even after a failed query, so the main-thread
			// pass clears these requests. A failure is not retried until the cache is cleared.
			for (String id : ids) {
				if (!cache.containsKey(type + ":" + id)) {
					cache.put(type + ":" + id, NO_PHOTO);
				}
			}
		}
	}

	private Bitmap decode(byte[] data) {
		if (data == null) {
			return NO_PHOTO;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return NO_PHOTO;
		}
		// The flag is read at decode time; bitmaps already cached keep their shape.
		if (!useRoundImages) {
			return bitmap;
		}
		// The shader starts at the top-left, so a 200x100 image gives a 100x100 circle cut from
		// its left half.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return round;
	}

	/**
	 * Makes every loader read this photo again the next time it is shown.
	 */
	public static void updateContactPicture(long photoId) {
		synchronized (instances) {
			for (ContactPhotoLoader loader : instances) {
				for (String key : new ArrayList<String>(loader.cache.keySet())) {
					// The leading ':' keeps photo 42 from also clearing "NATIVE:142".
					if (key.endsWith(":" + photoId)) {
						loader.cache.remove(key);
					}
				}
			}
		}
	}

	public void clear() {
		// Views keep whatever image they show now.
		pending.clear();
		cache.clear();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		if (!pending.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Ends the loader thread and forgets this loader's photos.
	 */
	public synchronized void stop() {
		pause();
		if (loaderThread != null) {
			// A later requestLoading() starts a new thread.
			loaderThread.quit();
			loaderThread = null;
			loaderHandler = null;
		}
		clear();
		synchronized (instances) {
			instances.remove(this);
		}
	}
}
