package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows thumbnails for CSObject items in ImageViews, caching decoded drawables and loading missing
 * ones on a background HandlerThread. The constructor publishes itself as the shared instance, and
 * stop() clears it again.
 */
public class CSPhotoLoader implements Handler.Callback {

	/**
	 * Type of message sent by the UI thread to itself to indicate that some
	 * photos need to be loaded.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;

	/**
	 * Sent by the loader thread once a batch has been decoded, so that the views are updated on
	 * the main thread.
	 */
	private static final int MESSAGE_PHOTOS_LOADED = 2;

	/**
	 * Accepted and consumed without any other action.
	 */
	private static final int MESSAGE_PHOTOS_RELOADED = 3;

	// Maintains the state of a particular photo.
	public static class BitmapHolder {
		/**
		 * Holder states only move NEEDED to LOADING (loader thread) to LOADED (cacheBitmap).
		 * loadCachedPhoto resets a state to NEEDED when nothing usable is cached.
		 */
		public static final int NEEDED = 0;

		public static final int LOADING = 1;

		public static final int LOADED = 2;

		public int state;

		public SoftReference<Drawable> bitmapRef;
	}

	private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";

	protected final Context mContext;

	/**
	 * A cache of bitmap holders. Each holder has a soft referenced drawable,
	 * which may currently be null. The OS will clear SoftReferences when
	 * necessary and we will re-load the bitmaps again.
	 */
	protected final ConcurrentHashMap<CSObject, BitmapHolder> mBitmapCache = new ConcurrentHashMap<CSObject, BitmapHolder>();

	/**
	 * A map from ImageView to the corresponding photo ID. Please note that this
	 * photo ID may change before the photo loading request is started.
	 */
	protected final ConcurrentHashMap<ImageView, CSObject> mPendingRequests = new ConcurrentHashMap<ImageView, CSObject>();

	/** Background thread that loads photos into mBitmapCache */
	protected LoaderThread mLoaderThread;

	/**
	 * A flag indicating that the load request has been posted to the handler.
	 */
	protected boolean mLoadingRequested;

	/** Flag indicating if the image loading is paused. */
	protected boolean mPaused;

	protected BitmapFactory.Options mPhoneBitmapOptions;

	private final Handler mMainThreadHandler = new Handler(this);

	private static CSPhotoLoader instance = null;

	public CSPhotoLoader(Context context) {
		this.mContext = context;
		instance = this;
		mPhoneBitmapOptions = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves memory per decoded bitmap.
		mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mPhoneBitmapOptions.inScaled = false;
	}

	public static synchronized CSPhotoLoader getInstance() {
		return instance;
	}

	/**
	 * Load photo into the supplied image view. If the photo is already cached,
	 * it is displayed immediately. Otherwise a request is sent to load the
	 * photo from the background thread.
	 */
	public void loadPhoto(ImageView imageView, CSObject cs) {
		// A view already showing the right photo is dropped from the pending map, so a later batch
		// cannot overwrite it with an older request.
		boolean loaded = loadCachedPhoto(imageView, cs);
		if (loaded) {
			mPendingRequests.remove(imageView);
		} else {
			// Later calls for the same view replace the earlier CSObject, so only the last request
			// for a view is honoured.
			mPendingRequests.put(imageView, cs);
			if (!mPaused) {
				// Send a request to start loading photos
				requestLoading();
			}
		}
	}

	private boolean loadCachedPhoto(ImageView view, CSObject cs) {
		BitmapHolder holder = mBitmapCache.get(cs);
		if (holder == null) {
			// A new holder starts at state 0 (NEEDED), so the loader thread will pick it up.
			holder = new BitmapHolder();
			mBitmapCache.put(cs, holder);
		} else if (holder.state == BitmapHolder.LOADED) {
			// LOADED with a null reference means the load produced no bitmap. The thumbnail or
			// default is shown, and the call counts as loaded so no reload is tried.
			if (holder.bitmapRef == null) {
				Drawable thumnail = getThimbNail(cs);
				if (thumnail != null) {
					view.setBackground(thumnail);
					return true;
				} else {
					view.setBackgroundResource(cs.defaultResourceId);
					view.setImageResource(R.drawable.transparent);
					return true;
				}
			}

			// Here we try to re-use the bitmap
			Drawable cachedDrawable = holder.bitmapRef.get();
			if (cachedDrawable != null) {
				view.setBackground(cachedDrawable);
				view.setImageDrawable(null);
				return true;
			}
			// Bitmap has been wiped by garbage collector
			holder.bitmapRef = null;
		}
		// Placeholder shown while the full image loads: the stored thumbnail, or otherwise the
		// type's default background.
		Drawable thumnail = getThimbNail(cs);
		if (thumnail != null) {
			view.setBackground(thumnail);
		} else {
			view.setBackgroundResource(cs.defaultResourceId);
			view.setImageResource(R.drawable.transparent);
		}
		// A holder found in LOADING is reset to NEEDED here too, so it can be queued again.
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	public void stop() {
		pause();
		if (mLoaderThread != null) {
			// Interrupt before quit, so a decode in progress is asked to stop and the looper ends
			// after it.
			mLoaderThread.interrupt();
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		for (ImageView iv : mPendingRequests.keySet()) {
			Drawable d = iv.getDrawable();
			if (d != null) {
				// Assumes every pending view holds a BitmapDrawable. Any other Drawable type makes
				// this cast throw.
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				if (b != null) {
					b.recycle();
				}
			}
		}
		mPendingRequests.clear();
		mBitmapCache.clear();
		// After stop, getInstance() returns null until a new loader is constructed.
		instance = null;
	}

	public void clear() {
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	/**
	 * Temporarily stops loading photos.
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * Resumes loading photos.
	 */
	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Sends a message to this thread to load requested photos.
	 */
	protected void requestLoading() {
		// Sends at most one MESSAGE_REQUEST_LOADING at a time. The flag is reset when that message
		// is handled.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	public interface PhotoLoader {

		Cursor loadPhoto(Context context, ArrayList<String> conditionArgs, String return_Key,
				HashMap<String, List<String>> assistMap);

	}

	/**
	 * Processes requests on the main thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;

		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING:
			// The flag is cleared before any work is done, so that requests made during processing
			// post a fresh message.
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}

				mLoaderThread.requestLoading();
			}
			handled = true;
			break;

		case MESSAGE_PHOTOS_LOADED:
			// While paused, loaded results stay in the cache, and resume() causes them to be
			// shown.
			if (!mPaused) {
				processLoadedImages();
			}
			handled = true;
			break;

		case MESSAGE_PHOTOS_RELOADED:
			handled = true;
			break;
		}

		return handled;
	}

	/**
	 * Goes over pending loading requests and displays loaded photos. If some of
	 * the photos still haven't been loaded, sends another request for image
	 * loading.
	 */
	private void processLoadedImages() {
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView imageView = iterator.next();
			CSObject obj = mPendingRequests.get(imageView);
			boolean loaded = loadCachedPhoto(imageView, obj);
			if (loaded) {
				// Removing through the key-set iterator is allowed on a ConcurrentHashMap during
				// iteration.
				iterator.remove();
			}
		}

		// Views whose photos are still missing cause another round of loading.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Stores the supplied bitmap in cache.
	 */
	private void cacheBitmap(CSObject id, Drawable drawable) {
		// While paused, nothing is cached, so holders stay LOADING and are not queued again.
		if (mPaused) {
			return;
		}
		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;
		if (drawable != null) {
			try {
				holder.bitmapRef = new SoftReference<Drawable>(drawable);
			} catch (OutOfMemoryError e) {

			}
		}
		// Each call stores a new holder and replaces any existing one. Only loadCachedPhoto reads
		// the state afterwards.
		mBitmapCache.put(id, holder);
	}

	/**
	 * Populates an array of photo IDs that need to be loaded.
	 */
	private void obtainPhotoIdsToLoad(ArrayList<CSObject> photoIds) {
		photoIds.clear();

		/*
		 * Since the call is made from the loader thread, the map could be
		 * changing during the iteration. That's not really a problem:
		 * ConcurrentHashMap will allow those changes to happen without
		 * throwing exceptions. Since we may miss some requests in the
		 * iteration here, we simply need to rely on callbacks to resolve this
		 * problem.
		 */
		for (CSObject srUid : mPendingRequests.values()) {
			BitmapHolder holder = mBitmapCache.get(srUid);
			// Moving to LOADING stops the same photo from being queued by overlapping batches.
			if (holder != null && holder.state == BitmapHolder.NEEDED) {
				holder.state = BitmapHolder.LOADING;
				photoIds.add(srUid);
			}
		}
	}

	private class LoaderThread extends HandlerThread implements Handler.Callback {

		private final ArrayList<CSObject> mPhotoIds = new ArrayList<CSObject>();

		private Handler mLoaderThreadHandler;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		/**
		 * Sends a message to this thread to load requested photos.
		 */
		public void requestLoading() {
			if (mLoaderThreadHandler == null) {
				// Created lazily because getLooper() waits until the thread has started and
				// prepared its looper.
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads photos and then sends a message to
		 * the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			try {
				loadPhotosFromDatabase();
				// If an OutOfMemoryError occurs, no PHOTOS_LOADED message is sent for this batch.
				mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			} catch (OutOfMemoryError e) {

			}
			return true;
		}

		/**
		 * Loads the requested photos from their content URIs, falling back to
		 * the stored thumbnails.
		 */
		private void loadPhotosFromDatabase() {

			obtainPhotoIdsToLoad(mPhotoIds);

			int count = mPhotoIds.size();

			// Remove loaded photos from the preload queue: we don't want
			// to read them twice.
			for (int i = count - 1; i >= 0; i--) {

				Drawable drawable = null;
				CSObject cs = mPhotoIds.get(i);
				// If the content URI cannot be used, the stored thumbnail is decoded instead. An
				// item with no thumbnail remains in mPhotoIds.
				if (!CSUtils.isUriExists(cs.getContentURI(), cs.type)) {
					byte[] thimbnail = cs.getThumbnail();
					if (thimbnail == null) {
						continue;
					}
					Bitmap originalBmp = BitmapFactory.decodeByteArray(thimbnail, 0, thimbnail.length);
					drawable = new BitmapDrawable(mContext.getResources(), originalBmp);
				} else {
					try {
						InputStream inputStream = mContext.getContentResolver()
								.openInputStream(cs.getContentURI());
						Bitmap b;
						try {
							b = BitmapFactory.decodeStream(inputStream);
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
								}
							}
						}
						if (b != null) {
							Bitmap newb = fixCropDrawable(b);
							drawable = new BitmapDrawable(AndroidAdapter.getContext().getResources(), newb);
						}
					} catch (FileNotFoundException e) {
					}
				}

				cacheBitmap(cs, drawable);
				// The list is walked from the end, so removing index i does not shift entries
				// still to be visited.
				mPhotoIds.remove(i);
			}

			// Photos without a thumbnail are cached as loaded with no bitmap
			count = mPhotoIds.size();
			for (int i = 0; i < count; i++) {
				// Items left over are marked LOADED with no bitmap. loadCachedPhoto then shows
				// their thumbnail or default and does not queue them again.
				cacheBitmap(mPhotoIds.get(i), null);
			}

		}

	}

	private Drawable getThimbNail(CSObject cs) {

		Bitmap result = null;
		// LOCATION items always get the location thumbnail. So does any other item whose thumbnail
		// fails to decode.
		if (cs.type != ContentType.LOCATION) {
			byte[] arr = cs.getThumbnail();
			if (arr != null) {
				try {
					result = BitmapFactory.decodeByteArray(arr, 0, arr.length);
					return new BitmapDrawable(mContext.getResources(), result);
				} catch (Throwable t) {
				}
			} else {
				return null;
			}
		}
		return AndroidAdapter.getContext().getResources().getDrawable(R.drawable.location_thumbnail);
	}

	/**
	 * Crop and fix size to show as drawable
	 */
	private Bitmap fixCropDrawable(Bitmap originalBmp) {

		int originalHeight = originalBmp.getHeight();
		int originalwidth = originalBmp.getWidth();

		// The crop width is capped at IMAGE_STANDARD_SIZE, and the height at that width. With a
		// 1000x800 source and a cap of 600, the crop is 600x600 at x=200, y=100.
		if (originalwidth > CSUtils.IMAGE_STANDARD_SIZE) {
			originalwidth = CSUtils.IMAGE_STANDARD_SIZE;
		}

		if (originalHeight > originalwidth) {
			originalHeight = originalwidth;
		}

		int xPos = (originalBmp.getWidth() / 2) - (originalwidth / 2);
		int yPos = (originalBmp.getHeight() / 2) - (originalHeight / 2);
		Bitmap croppedBmp = Bitmap.createBitmap(originalBmp, xPos, yPos, originalwidth, originalHeight);
		return croppedBmp;
	}
}
